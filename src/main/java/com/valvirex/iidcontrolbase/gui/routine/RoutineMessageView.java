package com.valvirex.iidcontrolbase.gui.routine;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXMessageData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXMessageTextData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.GapProtocolResponseListener;

import java.util.ArrayList;

/**
 * Shows one routine message on the HUD that RoutineJobExecutor has put up, and resumes the
 * routine once the user has answered it.
 * <p>
 * The HUD shows the message title and its texts (message, question and select parts, in that
 * order), each read from the routine texts with RoutineInfo.stringForRef. A question or select
 * part with return values gets Yes and No, any other message a single Continue. The positive
 * button closes the HUD and resumes the routine; the negative one closes the HUD and leaves the
 * routine where it is. A message with a time part also resumes by itself after that many seconds.
 */
public class RoutineMessageView {
    private RoutineInfo routineInfo;
    private RoutineJobExecutor routineDelegate;
    private GapProtocolResponseListener hud;
    private boolean answered;

    public void setRoutineInfo(RoutineInfo routineInfo) {
        this.routineInfo = routineInfo;
    }

    /**
     * Sets the executor that is resumed once the message is answered.
     */
    public void setRoutineDelegate(RoutineJobExecutor routineDelegate) {
        this.routineDelegate = routineDelegate;
    }

    /**
     * Shows the message on the current HUD. Without a HUD the message cannot be shown, and the
     * routine goes on at once.
     */
    public void setMessage(MDXMessageData message) {
        answered = false;
        hud = GapProtocolModel.getStaticResponseListener();
        if (hud == null) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Routine message without HUD");
            resume();
            return;
        }

        StringBuilder text = new StringBuilder(routineInfo.stringForRef(message.getTitleId()));
        ArrayList<MDXMessageTextData> texts = new ArrayList<>();
        boolean hasChoice = false;
        if (message.getMessageData() != null) {
            texts.addAll(message.getMessageData().getTexts());
        }
        if (message.getQuestionData() != null) {
            texts.addAll(message.getQuestionData().getTexts());
            hasChoice = !message.getQuestionData().getReturns().isEmpty();
        }
        if (message.getSelectData() != null) {
            texts.addAll(message.getSelectData().getTexts());
            hasChoice = hasChoice || !message.getSelectData().getReturns().isEmpty();
        }
        for (MDXMessageTextData part : texts) {
            if (text.length() > 0) {
                text.append("\n\n");
            }
            text.append(routineInfo.stringForRef(part.getTextId()));
        }

        AppLogging.log(AppLogging.LOG_GUI, 1, "Routine message");
        hud.setTextLine(4, text.toString());
        hud.setButtonMode(hasChoice ? DialogButtons.YES_NO : DialogButtons.CONTINUE);
        hud.setButtonListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
                abort();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Continue");
                resume();
            }
        });

        if (message.getTimeData() != null && message.getTimeData().getTime() > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    resume();
                }
            }, message.getTimeData().getTime() * 1000L);
        }
    }

    /**
     * Closes the HUD and lets the routine run its next job, as a finished reply to request 1
     * does. Only the first answer counts.
     */
    private void resume() {
        if (answered) {
            return;
        }
        answered = true;
        closeHud();
        if (routineDelegate != null) {
            GapQueryData reply = new GapQueryData();
            reply.setRequest(1);
            reply.setQueryState(GapQueryData.QUERY_STATE_DONE);
            routineDelegate.notifyListener(reply);
        }
    }

    /**
     * Closes the HUD; the routine stays waiting on this message.
     */
    private void abort() {
        if (answered) {
            return;
        }
        answered = true;
        closeHud();
    }

    private void closeHud() {
        if (hud instanceof CustomDialog) {
            ((CustomDialog) hud).dismiss();
        } else if (hud != null) {
            // 9 hides a HUD.
            hud.notifyResponseListener(9);
        }
    }
}
