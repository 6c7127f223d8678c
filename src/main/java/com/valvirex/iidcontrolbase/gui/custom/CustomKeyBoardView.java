/*
 * Stacks an EditText above an Android KeyboardView and feeds every key press into that field by
 * hand; the field's input type is set to none, so keys arrive only through this keyboard. The
 * layout is chosen from the KeyboardType and, for the two text types, from whether the activity
 * reports the phone model. One listener handles every press: delete trims the last character,
 * shift swaps between the upper and lower text layouts through changeKeyboard, and other codes are
 * appended as characters. The cap flag holds the current case and is shared by the listener and
 * changeKeyboard. In the text types, any key other than shift, space or delete clears it when it
 * is set, so capitals last for one character.
 */
package com.valvirex.iidcontrolbase.gui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

/**
 * Vue composée d'un champ texte et d'un clavier personnalisé, utilisée pour rentrer une chaine de caractère. La longueur n'est pas limitée
 */
public class CustomKeyBoardView extends LinearLayout
{
    //composition
    public EditText field;
    public KeyboardView keyBoard;
    private KeyboardType keyboardType;
    /**
     * Zero means no limit; any other value caps the field at that many appended characters.
     */
    private int maxLength;
    private BaseActivity ctx;
    /**
     * True while the upper-case layout is in use; onKey reads it to decide whether to drop back to
     * lower case, and changeKeyboard toggles it.
     */
    private boolean cap;

    /**
     * This constructor builds neither the field nor the keyboard, so both stay null.
     */
    public CustomKeyBoardView(Context context)
    {
        super(context);
    }

    /**
     * Constructeur
     *
     * @param context       contexte parent
     * @param _field        EditText associée
     * @param _keyboardType type de clavier à afficher
     */
    public CustomKeyBoardView(Context context, EditText _field, KeyboardType _keyboardType)
    {
        super(context);
        //set orientation
        this.setOrientation(LinearLayout.VERTICAL);
        // Overwritten by the switch for the two text types and the default case; the hexadecimal,
        // numerical and no-space types keep true.
        cap = true;
        // set parent context
        ctx = (BaseActivity) context;
        //configure field
        field = _field;
        keyboardType = _keyboardType;
        //add keyboard view
        keyBoard = new KeyboardView(context, null);
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Keyboard mKeyboard;
        // Both text types pick the phone layout when getModel() reports PHONE, the same test
        // changeKeyboard uses, so pressing shift stays within the same family of layouts.
        switch (_keyboardType)
        {
            case HEXADECIMAL:
                mKeyboard = new Keyboard(context, R.xml.hex_keyboard);
                break;
            case HEXADECIMAL_NO_DONE:
                mKeyboard = new Keyboard(context, R.xml.hex_keyboard_nodone);
                break;
            case NUMERICAL:
                mKeyboard = new Keyboard(context, R.xml.num_keyboard);
                break;
            case TEXT_NO_SPACE:
                mKeyboard = new Keyboard(context, R.xml.mask_keyboard);
                break;
            case TEXT_CAPS:
                if(((BaseActivity) context).getModel() == BaseModel.PHONE)
                {
                    mKeyboard = new Keyboard(context, R.xml.mask_with_space_upper_phone);
                }
                else
                {
                    mKeyboard = new Keyboard(context, R.xml.mask_with_space_upper);
                }
                cap = true;
                break;
            case TEXT_NO_CAPS:
                if(((BaseActivity) context).getModel() == BaseModel.PHONE)
                {
                    mKeyboard = new Keyboard(context, R.xml.mask_with_space_lower_phone);
                }
                else
                {
                    mKeyboard = new Keyboard(context, R.xml.mask_with_space_lower);
                }
                cap = false;
                break;
            default:
                mKeyboard = new Keyboard(context, R.xml.hex_keyboard_nodone);
                cap = true;
                break;
        }

        keyBoard.setKeyboard(mKeyboard);

        keyBoard.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(context, 300)));

        keyBoard.setPreviewEnabled(false);
        keyBoard.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener()
        {
            @Override
            public void onKey(int i, int[] ints)
            {
                // Branches on the first key code the KeyboardView reports for the pressed key.
                switch (i)
                {
                    // touche effacer
                    case 55006:
                        // On an empty field the delete key changes nothing, so no negative range
                        // is ever cut.
                        if (field.getText().length() > 0)
                        {
                            // Sets the text again to every character but the last; for example
                            // "AB3" becomes "AB".
                            field.setText(field.getText().subSequence(0, field.getText().length() - 1));
                        }
                        break;
                    case Keyboard.KEYCODE_SHIFT:
                        changeKeyboard();
                        break;
                    // Code 0 is what changeKeyboard treats as a blank key and paints grey, so
                    // pressing such a key adds nothing.
                    case 0:
                        break;
                    default:
                        // With maxLength at 0 every character is appended; otherwise a press is
                        // ignored once the field holds maxLength characters, so with a limit of 8
                        // the ninth press is dropped.
                        if(maxLength != 0)
                        {
                            if(field.getText().length() < maxLength)
                            {
                                // The key code is taken as a UTF-16 char, so a key code of 65
                                // appends "A".
                                field.append(Character.toString((char) i));
                            }
                        }
                        else
                        {
                            field.append(Character.toString((char) i));
                        }
                        break;
                }
                // retour en minuscules après un caractère, sauf pour shift, espace et effacer
                if (i != -1 && i != 32 && i != 55006)
                {
                    // Limited to the two text types, because only they have upper and lower
                    // layouts to switch between.
                    if (keyboardType == KeyboardType.TEXT_CAPS || keyboardType == KeyboardType.TEXT_NO_CAPS)
                    {
                        if (cap)
                        {
                            changeKeyboard();
                        }
                    }
                }
            }

            @Override
            public void onPress(int i)
            {

            }
            @Override
            public void onRelease(int i)
            {

            }

            @Override
            public void onText(CharSequence charSequence)
            {

            }

            @Override
            public void swipeLeft()
            {

            }

            @Override
            public void swipeRight()
            {

            }

            @Override
            public void swipeDown()
            {

            }

            @Override
            public void swipeUp()
            {

            }
        });
        field.setInputType(InputType.TYPE_NULL);
        field.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(context, 40)));
        addView(field);
        addView(keyBoard);

    }

    /**
     * Flips cap first, then loads a new Keyboard from XML for the new case and the device model,
     * so no key state from the previous layout carries over.
     */
    private void changeKeyboard()
    {
        cap = !cap;
        if(ctx.getModel() != BaseModel.PHONE)
        {
            if (cap)
            {
                keyBoard.setKeyboard(new Keyboard(ctx, R.xml.mask_with_space_upper));
            }
            else
            {
                keyBoard.setKeyboard(new Keyboard(ctx, R.xml.mask_with_space_lower));
            }
        }
        else
        {
            if (cap)
            {
                keyBoard.setKeyboard(new Keyboard(ctx, R.xml.mask_with_space_upper_phone));
            }
            else
            {
                keyBoard.setKeyboard(new Keyboard(ctx, R.xml.mask_with_space_lower_phone));
            }
        }

        // Both the Keyboard model and the view are given the shift state, so the key data and the
        // drawn keys agree.
        keyBoard.getKeyboard().setShifted(cap);
        keyBoard.setShifted(cap);
        for (Keyboard.Key key : keyBoard.getKeyboard().getKeys())
        {
            // Each key whose first code is 0 gets as its icon a grey bitmap scaled to that key's
            // own width and height.
            if (key.codes[0] == 0)
            {
                // touche vide : icône grise
                final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gray);
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, key.width, key.height, false);
                key.icon = new BitmapDrawable(getResources(), resizedBitmap);
            }
        }
    }


    public enum KeyboardType
    {
        HEXADECIMAL,
        HEXADECIMAL_NO_DONE,
        NUMERICAL,
        TEXT_NO_SPACE,
        TEXT_CAPS,
        TEXT_NO_CAPS
    }
}
