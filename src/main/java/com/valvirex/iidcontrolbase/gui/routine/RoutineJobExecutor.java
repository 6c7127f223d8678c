/*
 * Runs a routine by interpreting an MDX job list one job at a time, keeping intermediate values in
 * the routine info's qualifier map and sending vehicle requests through GapProtocolModel.
 * executeJobs starts at job 0, and doNextJob loops through executeJob, which dispatches on the
 * job's type string, advances currentJob and then lets the job's branches redirect it. A job that
 * needs an ECU reply or a user response returns Waiting without advancing. notifyListener later
 * re-enters doNextJob, so the same job runs again and treats lastJobState Waiting as the signal to
 * collect its result. Inside a service sequence, lastJobStateIndex records which operation to
 * resume, and a Fail result stops the loop.
 */
package com.valvirex.iidcontrolbase.gui.routine;

import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.PermaValueData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXCCFParam;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXCCFParamGroup;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXEcuData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXEcuLVData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXEcuLVDefinitionData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXEcuSubLVData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXJobBranchData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXJobData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXJobExpressionData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXJobListData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXMessageData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXProfileLocationData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXProfileObjectData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXProfileOperationData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXProfileSequenceData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXProfileSetupData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Every request it issues passes this executor as the callback, so replies come back to
 * notifyListener and continue the job loop.
 */
public class RoutineJobExecutor implements GapProtocolListener {

    /**
     * Activity that shows the HUD; it must be set through setOwner before executeJobs, which calls
     * checkWarningState and dereferences it.
     */
    private BaseActivity owner ;

    /**
     * Holds the qualifier map, the message, profile and ECU reference blocks, and the CCF groups;
     * all job, operation and branch evaluation reads and writes through it.
     */
    private RoutineInfo routineInfo ;

    private MDXJobListData jobList ;


    /**
     * Index of the job doNextJob runs next. executeJob increments it only when a job finishes
     * without an early return, and branches may set it to goto minus one or to -1.
     */
    private int currentJob ;

    /**
     * Diagnostic session sent with each ISO 14229 read or write request; it is taken from the
     * sequence's session string, or from the setup's for a MESSAGE service.
     */
    private JobSession currentSession ;

    /**
     * Disconnect session parsed from the sequence; it is only stored here.
     */
    private JobSession currentDisconnectSession ;

    /**
     * Position, within the current sequence's operations, of the last operation run.
     * executeSequence restarts there whenever lastJobState is not Done, so an operation that
     * returned Waiting runs again to collect its reply.
     */
    private int lastJobStateIndex ;

    /**
     * Outcome of the last job or operation. Handlers use it to tell a first call (Done) from a
     * resume after a reply (Waiting) or after a failed reply (Fail, set by notifyListener).
     */
    private JobState lastJobState ;

    /**
     * Compared, ignoring case, with a branch's result string in evaluateBranch.
     */
    private String lastResult ;


    /**
     * When false, checkWarningState shows the USER_TASK HUD.
     */
    boolean hasWarningUp ;

    boolean isChoice ;

    /**
     * Choice labels, together with negativeChoice, recorded by showChoiceWithPositive.
     */
    String positiveChoice ;

    String negativeChoice ;


    /**
     * Module code, description, title and ECU definitions of the profile object most recently
     * passed to executeService. Read and write operations find the ECU through currentModule and
     * the DID through currentDefinitions.
     */
    private String currentModule ;
    private String currentDescription ;
    private String currentTitle ;
    private MDXEcuData currentDefinitions ;

    /**
     * Nothing is set up here; setOwner, setRoutineInfo and setJobList must all be called before
     * executeJobs.
     */
    public RoutineJobExecutor()
    {

    }


    /**
     * Resumes the job loop when a reply arrives: requests 1, 46 and 59 on QUERY_STATE_DONE, and
     * tasks 15 and 14 on QUERY_STATE_TASK_DONE. lastJobState is still Waiting from doNextJob,
     * unless the reply failed. In that case it is set to Fail first, so the waiting job or
     * operation returns Fail and doNextJob stops.
     */
    public void notifyListener(GapQueryData gapQueryData) {
        if (gapQueryData.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
            if (gapQueryData.getRequest() == 1) {
                doNextJob() ;
            }
            if (gapQueryData.getRequest() == 46) {
                doNextJob() ;
            }
            if (gapQueryData.getRequest() == 59) {
                // An empty ISO buffer after request 59 counts as a failed reply.
                if (GapProtocolModel.getISOBuffer().length  == 0) {
                    lastJobState = JobState.Fail ;
                    doNextJob();
                } else {
                    doNextJob() ;
                }

            }
        }
        if (gapQueryData.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
            // On success of task 15 the HUD switches to TASK mode before the loop resumes; on
            // failure lastJobState becomes Fail, so the re-entered job returns Fail.
            if (GapProtocolModel.taskId() == 15) {
                if (GapProtocolModel.success() == true) {
                    //继续执行
                    owner.showHUDWithMode(HUDMode.TASK,this);
                    doNextJob() ;
                } else {
                    //返回，做错误处理
                    lastJobState = JobState.Fail ;
                    doNextJob();
                }
            }
            // On failure of task 14 the job is marked failed and the routine stops.
            if (GapProtocolModel.taskId() == 14) {
                if (GapProtocolModel.success() == true) {
                    //继续执行
                    doNextJob() ;
                } else {
                    lastJobState = JobState.Fail ;
                    doNextJob();
                }
            }
        }
    }

    public void setOwner(BaseActivity owner)
    {
        this.owner = owner ;
    }

    public void setRoutineInfo(RoutineInfo routineInfo)
    {
        this.routineInfo = routineInfo ;
    }

    //Jobs
    public void setJobList(MDXJobListData jobList)
    {
        this.jobList = jobList ;
    }

    //Execute Jobs

    public void executeJobs()
    {
        // Starting with lastJobState Done makes the first job take its fresh-start path, so an MDX
        // sequence begins at operation 0 and a CCF_COMM job sends its request. An empty job list
        // makes the first get(0) throw IndexOutOfBoundsException.
        currentJob = 0 ;
        lastJobState = JobState.Done ;

        // The USER_TASK HUD is shown before any job runs unless hasWarningUp is set.
        checkWarningState() ;
        doNextJob() ;

    }

    /**
     * Runs jobs until one returns Fail or Waiting, or until a Done job leaves currentJob negative
     * or past the last job.
     * A Waiting job is picked up again by the next call, from notifyListener, with lastJobState
     * still Waiting.
     */
    private void doNextJob()
    {
        boolean done = false ;
        JobState jobState ;

        while (done == false) {
            // currentJob must be a valid index here; it only changes inside executeJob, and the
            // range check below runs only after a Done result. With three jobs, for example, a
            // Done third job leaves currentJob at 3 and the loop ends.
            jobState = executeJob(jobList.getJobs().get(currentJob));
            // Recording the result here lets the next call, made from notifyListener, see Waiting
            // and switch the same job into its collect-result path.
            lastJobState = jobState;
            if (jobState == JobState.Done) {
                if (currentJob < 0 || currentJob >= jobList.getJobs().size()) {
                    done = true;
                    continue;
                } else {
                    continue;
                }
            }


            if (jobState == JobState.Fail) {
                done = true;
                continue;
            }

            if (jobState == JobState.Waiting) {
                done = true;
                continue;
            }
        }
    }

    /**
     * Early returns skip the currentJob increment, so a Waiting or Fail job is repeated on
     * re-entry. A job that falls through advances and has its branches evaluated. Several types
     * are accepted with no action and simply report Done.
     */
    private JobState executeJob(MDXJobData jobData)
    {
        String type = jobData.getType() ;

        // A type not matched below keeps this Fail; the job still advances and its branches are
        // evaluated, but doNextJob then stops.
        JobState state = JobState.Fail ;

        //Job SW_MANAGER_OVERRIDE
        if (type.equalsIgnoreCase("SW_MANAGER_OVERRIDE")) {
            state = JobState.Done ;
        }

        //Job INSTRUCTION_SEQ_RESULT_TRACE，跳过
        if (type.equalsIgnoreCase("INSTRUCTION_SEQ_RESULT_TRACE")) {
            state = JobState.Done ;
        }

        //GA_StateModelServices_01，跳过
        if (type.equalsIgnoreCase("GA_StateModelServices_01")) {
            state = JobState.Done ;
        }


        if (type.equalsIgnoreCase("PC_BATTERY_CHECK")) {
            state = JobState.Done ;
        }

        if (type.equalsIgnoreCase("GA_BatteryVoltageCheck_01")) {
            state = JobState.Done ;
        }

        //CCF_COMM
        if (type.equalsIgnoreCase("CCF_COMM")) {
            // A failed reply to this job's earlier request ends the job without advancing.
            if (lastJobState == JobState.Fail) {
                return JobState.Fail ;
            }
            // On first entry the request is chosen by operation type and Waiting is returned, so
            // currentJob stays on this job. Re-entry with Waiting means the task finished
            // successfully; the job becomes Done and falls through to advance.
            if (lastJobState != JobState.Waiting) {
                int operation = jobData.getOperationType() ;

                if (operation == 0) {
                    state = JobState.Waiting ;
                    // Operation 0 sends request 15, while 1 sends request 14 and also sets task id
                    // 14; any other operation type fails without sending.
                    GapProtocolModel.request(15,this);
                } else if (operation == 1) {
                    state = JobState.Waiting ;
                    GapProtocolModel.request(14,this);
                    GapProtocolModel.setTaskId(14);
                } else {
                    state = JobState.Fail ;
                }
                return state ;
            } else {
                state = JobState.Done ;
            }
        }


        //GA_GUIServices_01
        if (type.equalsIgnoreCase("GA_GUIServices_01")) {
            // Re-entry after the message was shown ends the job as Done.
            if (lastJobState == JobState.Waiting) {
                state = JobState.Done ;

            } else {
                int target = jobData.getTarget() ;
                // When the target equals -123456 no message is built, and state keeps its Fail
                // default.
                if (target != -123456) {
                    MDXMessageData message = new MDXMessageData(routineInfo.messageRefs.getBlock(target)) ;
                    // executeMessage returns Waiting, so this path returns before currentJob
                    // advances; the job completes on its next run.
                    state = executeMessage(message) ;
                    if (state == JobState.Done) {

                    } else {
                        return state ;
                    }
                }

            }

        }

        if (type.equalsIgnoreCase("GA_MDXServices_01")) {
            // The job's target indexes the profile object list, and the function name selects the
            // service type.
            MDXProfileObjectData object = routineInfo.mdxProfileRefs.getObjects().get(jobData.getTarget())  ;
            if (object != null) {
                String serviceName = jobData.getFuncName() ;
                JobServiceType serviceType = JobServiceType.getServiceType(serviceName) ;
                // A Waiting sequence returns here without advancing currentJob. On resume the same
                // object is re-run, and executeSequence continues from lastJobStateIndex.
                state = executeService(object,serviceType) ;
                if (state == JobState.Done) {

                } else {
                    return state ;
                }

            }

        }

        if (type.equalsIgnoreCase("EVALUATE_EXPRESSION")) {
            ArrayList<MDXJobExpressionData> expressions = jobData.getExpressions() ;
            // Expressions run in order. The first one that does not report Done ends the job
            // without advancing, and the expressions after it are skipped.
            for (MDXJobExpressionData expression: expressions) {
                state = evaluateExpression(expression) ;
                if (state != JobState.Done) {
                    return state ;
                }
            }
            state = JobState.Done ;
        }


        ArrayList<MDXJobBranchData> branches = jobData.getBranches() ;

        // Advancing before branching means that a missing branch list, or one where nothing
        // matches, moves on to the next job in order.
        currentJob ++ ;

        if (branches != null) {
            // The first branch that applies wins. Goto values are one-based, so goto 5 sets
            // currentJob to 4, the fifth job. Goto -1 sets currentJob to -1, which ends doNextJob
            // after a Done result. Branches that return -2 don't apply and are skipped.
            for (MDXJobBranchData branch : branches) {
                int evaluateResult = evaluateBranch(branch);

                if (evaluateResult == -2) {
                    continue;
                }
                else if (evaluateResult == -1) {
                    currentJob = -1;
                    break;
                } else {
                    currentJob = evaluateResult - 1;
                    break;
                }

            }
        }

        return state ;

    }

    /**
     * The warning HUD is shown if needed, then the message is handed to a RoutineMessageView with
     * this executor as its delegate. The result is always Waiting, so the routine continues only
     * when doNextJob runs again.
     */
    private JobState executeMessage(MDXMessageData messageData)
    {
        checkWarningState() ;

        RoutineMessageView messageView = new RoutineMessageView() ;
        messageView.setRoutineInfo(routineInfo);
        messageView.setRoutineDelegate(this);
        messageView.setMessage(messageData);

        return JobState.Waiting ;
    }

    private JobState executeService(MDXProfileObjectData object,JobServiceType type)
    {
        // Title and description are resolved before the setup check, so they change even when the
        // object then fails.
        currentTitle = routineInfo.stringForRef(object.getTitle());
        currentDescription = routineInfo.stringForRef(object.getDesc());

        MDXProfileSetupData setup = object.getSetup() ;
        if (setup == null) {
            return JobState.Fail ;
        }

        currentModule = setup.getModule() ;
        int definitionIndex = setup.getDefinition() ;
        // The setup's definition index selects the ECU block whose DIDs the read and write
        // operations look up.
        MDXEcuData definitions = new MDXEcuData(routineInfo.mdxEcuRefs.getBlock(definitionIndex)) ;
        currentDefinitions = definitions ;

        // Only LV runs anything and can return a result other than Fail; MESSAGE records the
        // session, then it and every other type return Fail.
        switch (type) {
            case LV:
                return executeSequence(setup.getSequence()) ;

            case MESSAGE:
                String sessionStr = setup.getSession() ;
                currentSession = jobSessionFromString(sessionStr) ;
                break;

            case ROUTINE:
                break;
            case POLLED:
                break;
            default:
                break;
        }
        return JobState.Fail ;
    }

    private JobState executeSequence(MDXProfileSequenceData sequence )
    {
        String sessionStr = sequence.getSession() ;
        // Both sessions are parsed again on every call, including resumes.
        currentSession = jobSessionFromString(sessionStr) ;

        String disConnectSessionStr = sequence.getDisconnectSession() ;
        currentDisconnectSession = jobSessionFromString(disConnectSessionStr) ;

        ArrayList<MDXProfileOperationData> operations = sequence.getOperations() ;

        int begin = 0 ;

        // A fresh job (lastJobState Done) starts at operation 0, while a resume starts at the
        // recorded index. For example, with operations read A and read B, read A returns Waiting
        // at index 0. After the reply, read A runs again, stores its result and returns Done,
        // which lets read B send a new request.
        if (lastJobState != JobState.Done) {
            begin = lastJobStateIndex ;
        }

        // Each result is stored before it is checked, so the next operation sees Done from the
        // previous one and takes its fresh-start path.
        for (int i = begin; i < operations.size(); i++) {
            JobState state = executeOperation(operations.get(i)) ;
            lastJobStateIndex = i ;
            lastJobState = state ;

            if (state == JobState.Waiting) {
                return state ;
            }

            if (state == JobState.Fail) {
                return state ;
            }
        }

        return JobState.Done ;
    }

    private JobState executeOperation(MDXProfileOperationData operationData)
    {
        // ccf_set, read and write send a request when lastJobState is Done and return Waiting. On
        // re-entry they return Fail if the reply failed, and otherwise finish. The cfg and ccf_get
        // operations complete at once, and unknown types return Fail.
        String type = operationData.getType() ;
        if (type.equalsIgnoreCase("cfg_get")) {
            String aliias = operationData.getID() ;
            String config = operationData.getLocations().get(0).getValue();
            if (aliias != null && config != null) {
                // Copies the value stored under the operation's ID into the qualifier named by the
                // first location.
                String val = routineInfo.getQualifiers().get(aliias) ;
                routineInfo.getQualifiers().put(config,val) ;
            }
            return JobState.Done ;
        }

        if (type.equalsIgnoreCase("cfg_set")) {
            String aliias = operationData.getID() ;
            String config = operationData.getLocations().get(0).getValue() ;
            if (config != null && aliias != null) {
                // Stores the location's own value under the ID, with no lookup.
                routineInfo.getQualifiers().put(aliias,config) ;
            }
            return JobState.Done ;
        }

        if (type.equalsIgnoreCase("ccf_set")) {
            String alias = operationData.getID() ;
            MDXProfileLocationData data = operationData.getLocations().get(0) ;
            String operand_type = data.getType() ;

            String operand ;
            operand = data.getValue() ;
            // A stored operand is replaced by the qualifier it names; otherwise the location value
            // is used as written.
            if (operand_type.equalsIgnoreCase("stored")) {
                operand = routineInfo.getQualifiers().get(operand) ;
            }

            MDXCCFParamGroup ccf = routineInfo.ccfs.get(alias) ;
            // The alias is parsed as a decimal integer to find the parameter, so a non-numeric ID
            // throws NumberFormatException.
            MDXCCFParam param = routineInfo.ccfParamInGroup(ccf,Integer.parseInt(alias)) ;

            if (ccf == null || param == null) {
                return JobState.Fail ;
            }

            int min = ccf.getMin() ;
            int max = ccf.getMax() ;
            // The mask string is hexadecimal, so "F0" gives 240.
            int mask = Integer.parseInt(param.getMask(),16) ;

            // Only a group whose min and max are equal is written; any wider range fails.
            if (min == max) {
                if (lastJobState == JobState.Fail) {
                    return JobState.Fail ;
                }
                if (lastJobState == JobState.Waiting) {
                    return JobState.Done ;
                }

                // On first entry the operand is converted to an int and sent as the wanted value
                // of a ValueData, through request 46. The ValueData's bit shift is the group's min
                // and its mask is the parameter mask, and notifyListener resumes when the request
                // completes.
                int val = routineInfo.intForOperand(operand) ;
                ValueData valueData = new ValueData() ;
                valueData.setPermanentIdentifier(new PermaValueData());
                valueData.getPermanentIdentifier().setBitShift(min);
                valueData.getPermanentIdentifier().setBitMask(mask);
                valueData.setValueType(64);
                valueData.setWantedValue(val,0);
                CarDataModel.getSharedInstance().setSelectedValue(valueData);
                GapProtocolModel.request(46,this);

                return JobState.Waiting ;
            } else {
                return JobState.Fail ;
            }
        }

        if (type.equalsIgnoreCase("ccf_get")) {
            String alias = operationData.getID() ;
            MDXProfileLocationData data = operationData.getLocations().get(0);
            String config = data.getValue() ;

            MDXCCFParamGroup ccfGroup = routineInfo.ccfs.get(alias) ;
            MDXCCFParam param = routineInfo.ccfParamInGroup(ccfGroup,Integer.parseInt(alias)) ;
            byte[] ccf = routineInfo.rawCCF ;

            // Unlike ccf_set, a missing group or parameter is not an error here: nothing is stored
            // and the sequence goes on.
            if (ccfGroup == null || param == null) {
                return JobState.Done ;
            }

            int min = ccfGroup.getMin() ;
            int max = ccfGroup.getMax() ;
            int mask = Integer.parseInt(param.getMask(),16) ;

            // min indexes rawCCF directly and the masked value is not shifted down, so byte 0xA5
            // with mask F0 stores "0xA0". A group with min different from max stores nothing but
            // still reports Done.
            if (min == max) {
                // The byte is sign-extended to an int, so 0x80 reads as -128 until the mask
                // removes the high bits. "%02X" pads with a zero, so 0x0F is stored as "0x0F".
                int v = ccf[min] ;
                v &= mask ;
                routineInfo.getQualifiers().put(config, String.format(Locale.CANADA,"0x%02X",v)) ;
            }
            return JobState.Done ;
        }

        if (type.equalsIgnoreCase("read")) {
            String id = operationData.getID() ;
            MDXEcuLVData lvData = currentDefinitions.getDids().get(id) ;
            // A DID missing from the current definitions fails on every call, before any request
            // is sent.
            if (lvData == null) {
                return JobState.Fail ;
            }

            // On first entry a ReadDataByIdentifier request (service 0x22) is built, with the DID
            // position as a big-endian 16-bit value. Position 0xF190, for example, gives bytes 22
            // F1 90. The target ECU comes from currentModule.
            if (lastJobState == JobState.Done) {
                String posStr = lvData.getPos() ;
                int pos = routineInfo.intForOperand(posStr) ;
                EcuData ecuData = CarDataModel.getSharedInstance().ecuForCode(currentModule) ;

                byte[] data = new byte[3] ;
                data[0] = (byte) 0x22 ;
                data[1] = (byte) ((pos >> 8) & 0xFF);
                data[2] = (byte) (pos & 0xFF);
                GapProtocolModel.requestToolISO14229(CarDataModel.getSharedInstance().ecuOffsetAsRelative(ecuData.getEcuId()),currentSession,data,3,this);

                return JobState.Waiting ;
            }

            if (lastJobState == JobState.Fail) {
                return JobState.Fail ;
            }

            // On re-entry after a successful reply, the reply is used only if its length equals
            // the DID size. Any other length stores nothing but still returns Done.
            int size = lvData.getSize() ;
            byte[] buffer = GapProtocolModel.getISOBuffer() ;

            if (buffer.length == size) {
                String type2 = lvData.getType() ;
                // Packeted values are stored whole as hex: reply bytes 01 AB give "0x01AB", since
                // %02X prints a byte as two unsigned digits.
                if (type2.equalsIgnoreCase("packeted")) {
                    StringBuilder hexString = new StringBuilder();
                    hexString.append("0x");
                    for (int i = 0; i < size; i++) {
                        hexString.append(String.format(Locale.CANADA, "%02X", buffer[i]));
                    }
                    String config = operationData.getLocations().get(0).getValue() ;
                    routineInfo.qualifiers.put(config, hexString.toString());
                }
                if (type2.equalsIgnoreCase("single_value")) {
                    StringBuilder hexString = new StringBuilder();
                    hexString.append("0x");
                    for (int i = 0; i < size; i++) {
                        hexString.append(String.format(Locale.CANADA, "%02X", buffer[i]));
                    }
                    String config = operationData.getLocations().get(0).getValue() ;
                    routineInfo.qualifiers.put(config, hexString.toString());

                    // Besides the whole hex value, each subfield whose ID matches a sub-DID of
                    // unsigned type is decoded from its bit range and stored in decimal.
                    ArrayList<MDXProfileOperationData> subFields = operationData.getSubfields() ;
                    for (MDXProfileOperationData subField : subFields) {
                        String aliias = subField.getID() ;
                        String config2 = subField.getLocations().get(0).getValue() ;

                        ArrayList<MDXEcuSubLVData> subDataIDs = lvData.getSubdids() ;
                        for (MDXEcuSubLVData subData : subDataIDs) {
                            if (subData.getId().equalsIgnoreCase(aliias)) {
                                int lsb = subData.getLsb() ;
                                int msb = subData.getMsb() ;
                                MDXEcuLVDefinitionData definition = subData.getDefinition() ;
                                if (definition != null) {
                                    if (definition.getType().equalsIgnoreCase("unsigned")) {
                                        // Ranges of up to 32 bits (an lsb-msb difference under 32)
                                        // are decoded; longer ranges are skipped.
                                        if ( Math.abs(lsb - msb) < 32) {//防止太长了
                                            int total = 0 ;
                                            int min = Math.min(lsb, msb) ;
                                            int max = Math.max(lsb, msb) ;

                                            if (min > max) {
                                                for (int k = min,num = 0; k >= max; k--,num++) {
                                                    int val = (buffer[size - k /8 -1] & (1 << (k % 8))) == 0 ? 0 : 1 << num ;
                                                    total += val ;
                                                }
                                            } else {
                                                // Bit k is read from byte size - k/8 - 1 at position
                                                // k%8, so bit 0 is the lowest bit of the last byte,
                                                // and each set bit adds 1 << num, with num counting
                                                // from the lower bound. For example, size 2, reply
                                                // 12 34, lsb 4 and msb 7 read bits 4 to 7 of 0x34
                                                // and store "3".
                                                for (int k = min,num = 0; k <= max; k++,num++) {
                                                    int val = (buffer[size - k/8 - 1] & (1 << (k % 8))) == 0 ? 0 : 1 << num ;
                                                    total += val ;
                                                }
                                            }
                                            routineInfo.getQualifiers().put(config2,String.format(Locale.CANADA,"%d",total)) ;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return JobState.Done ;
        }

        if (type.equalsIgnoreCase("write")) {
            String aliias = operationData.getID() ;
            MDXEcuLVData lvData = currentDefinitions.getDids().get(aliias) ;
            if (lvData == null) {
                return JobState.Fail ;
            }
            // On first entry a WriteDataByIdentifier request (service 0x2E) is built: the 16-bit
            // DID position followed by size data bytes. Only packeted DIDs fill the data bytes;
            // for other types those bytes remain zero.
            if (lastJobState == JobState.Done) {
                String posStr = lvData.getPos() ;
                int pos = routineInfo.intForOperand(posStr) ;
                EcuData ecuData = CarDataModel.getSharedInstance().ecuForCode(currentModule) ;

                String type2 = lvData.getType() ;
                int size = lvData.getSize() ;
                byte[] data = new byte[3 + size] ;
                data[0] = 0x2e ;
                data[1] = (byte) ((pos >> 8) & 0xFF);
                data[2] = (byte) (pos & 0xFF);


                if (type2.equalsIgnoreCase("packeted")) {
                    MDXProfileLocationData config = operationData.getLocations().get(0) ;
                    String configType = config.getType() ;
                    String operand = config.getValue() ;

                    StringBuilder hexString = new StringBuilder();

                    // A literal location supplies the value directly; otherwise the location names
                    // a qualifier to look up.
                    if (configType.equalsIgnoreCase("literal")) {
                        hexString.append(operand);
                    } else {
                        String value = routineInfo.getQualifiers().get(operand) ;
                        hexString.append(value);
                    }

                    RoutineDataType dataType = routineInfo.typeForOperand(hexString.toString()) ;
                    // Only a value that typeForOperand classifies as Hex is written, with its
                    // first two characters dropped; anything else fails without sending.
                    if (dataType == RoutineDataType.Hex) {
                        String hex = hexString.substring(2);
                        // A shorter value is padded with leading zeros, so "0x5" with size 1
                        // writes 0x05.
                        while (hex.length() < size * 2) {
                            hex = "0" + hex ;
                        }
                        int len = hex.length() ;
                        if (len >= size * 2) {
                            // the last size bytes of the hex digits are written
                            int fromIndex = len - size * 2 ;
                            int toIndex = len ;
                            // For example, size 2 and "0x12345678" gives hex "12345678" and
                            // fromIndex 4, so data[3]=0x56 and data[4]=0x78.
                            for (int i = fromIndex,j = 0; i < toIndex; i+= 2,j++) {
                                // Character.digit maps both 'A'..'F' and 'a'..'f' to 10..15.
                                int val = Character.digit(hex.charAt(i), 16) ;
                                val <<= 4 ;
                                int val2 = Character.digit(hex.charAt(i+1), 16) ;
                                val |= val2 ;
                                data[3 + j] = (byte)val ;
                            }
                        }
                    } else {
                        return JobState.Fail ;
                    }
                }

                GapProtocolModel.requestToolISO14229(CarDataModel.getSharedInstance().ecuOffsetAsRelative(ecuData.getEcuId()),currentSession, data,data.length,this);
                return JobState.Waiting ;
            }
            // On re-entry the operation is Fail if the reply failed, and otherwise Done; the reply
            // contents are not checked.
            if (lastJobState == JobState.Fail) {
                return JobState.Fail ;
            }
            return JobState.Done ;
        }

        // Any other operation type fails the sequence.
        return JobState.Fail ;
    }

    private JobState evaluateExpression(MDXJobExpressionData expressionData)
    {
        String val ;
        String qualifier ;
        String operator ;
        String resultType ;

        val = expressionData.getValue() ;
        qualifier = expressionData.getStoredName() ;
        operator = expressionData.getOperator() ;

        // EXECUTE expects "left op right" with single spaces between them; any other token count
        // fails.
        if (operator.equalsIgnoreCase("EXECUTE")) {
            String[] values = val.split(" ") ;
            if (values.length == 3) {
                RoutineDataType valueType1 = routineInfo.typeForOperand(values[0]) ;
                RoutineDataType valueType2 = routineInfo.typeForOperand(values[2]) ;
                // Float arithmetic is used if either operand is a float, so "1.5 * 2" gives 3.0.
                if (valueType1 == RoutineDataType.Float|| valueType2 == RoutineDataType.Float) {
                    float val1 = routineInfo.floatForOperand(values[0]) ;
                    float val2 = routineInfo.floatForOperand(values[2]) ;
                    float result ;
                    String expression = values[1] ;
                    if (expression.equalsIgnoreCase("-")) {
                        result = val1 - val2 ;
                    } else if (expression.equalsIgnoreCase("+")) {
                        result = val1 + val2 ;
                    } else if (expression.equalsIgnoreCase("*")) {
                        result = val1 * val2 ;
                    } else if (expression.equalsIgnoreCase("/")) {
                        result = val1 / val2 ;
                    } else {
                        return JobState.Fail ;
                    }
                    resultType = expressionData.getResultType() ;
                    // INT truncates toward zero (3.9 stores "3"). HEX clamps negatives to 0 and
                    // prints eight hex digits (255.7 stores "0x000000FF"). Any other or missing
                    // result type uses %f, so 3.0 stores "3.000000".
                    if (resultType != null && resultType.equalsIgnoreCase("INT")) {
                        routineInfo.getQualifiers().put(qualifier,String.format(Locale.CANADA,"%d",(int)result)) ;
                    } else if (resultType != null && resultType.equalsIgnoreCase("HEX")) {
                        if (result < 0) {
                            result = 0 ;
                        }
                        routineInfo.getQualifiers().put(qualifier,String.format(Locale.CANADA,"0x%08X",(int)result)) ;
                    } else {
                        routineInfo.getQualifiers().put(qualifier,String.format(Locale.CANADA,"%f",result)) ;
                    }
                    return JobState.Done ;
                } else {
                    // The integer path also supports shiftl, shilfr, and, or and xor. Division
                    // truncates, so "7 / 2" gives 3, and a zero divisor throws
                    // ArithmeticException.
                    int val1 = routineInfo.intForOperand(values[0]) ;
                    int val2 = routineInfo.intForOperand(values[2]) ;
                    int result ;
                    String expression = values[1] ;
                    if (expression.equalsIgnoreCase("-")) {
                        result = val1 - val2 ;
                    } else if (expression.equalsIgnoreCase("+")) {
                        result = val1 + val2 ;
                    } else if (expression.equalsIgnoreCase("*")) {
                        result = val1 * val2 ;
                    } else if (expression.equalsIgnoreCase("/")) {
                        result = val1 / val2 ;
                    } else if (expression.equalsIgnoreCase("shiftl")) {
                        result = val1 << val2 ;
                    } else if (expression.equalsIgnoreCase("shilfr")) {
                        result = val1 >> val2 ;
                    } else if (expression.equalsIgnoreCase("and")) {
                        result = val1 & val2 ;
                    } else if (expression.equalsIgnoreCase("or")) {
                        result = val1 | val2 ;
                    } else if (expression.equalsIgnoreCase("xor")) {
                        result = val1 ^ val2 ;
                    } else {
                        return JobState.Fail ;
                    }
                    resultType = expressionData.getResultType() ;
                    // Results are formatted as on the float path, so with no result type "7 / 2"
                    // stores "3.000000".
                    if (resultType != null && resultType.equalsIgnoreCase("INT")) {
                        routineInfo.getQualifiers().put(qualifier,String.format(Locale.CANADA,"%d",result)) ;
                    } else if (resultType != null && resultType.equalsIgnoreCase("HEX")) {
                        if (result < 0) {
                            result = 0 ;
                        }
                        routineInfo.getQualifiers().put(qualifier,String.format(Locale.CANADA,"0x%08X",result)) ;
                    } else {
                        routineInfo.getQualifiers().put(qualifier,String.format(Locale.CANADA,"%f",(float)result)) ;
                    }
                    return JobState.Done ;
                }

            }
            return JobState.Fail ;
        }

        // ASSIGN stores the value text exactly as written.
        if (operator.equalsIgnoreCase("ASSIGN")) {
            routineInfo.getQualifiers().put(qualifier,val) ;
            return JobState.Done ;
        }

        // A three-token COPY of the form "source InsertAt pos,len" overwrites len bytes inside the
        // hex value already stored under the qualifier. Any other three-token form, or a non-hex
        // target, leaves the value unchanged. A COPY value that is not three tokens is stored as
        // written.
        if (operator.equalsIgnoreCase("COPY")) {
            String[] values = val.split(" ") ;
            if (values.length == 3) {
                if (values[1].equalsIgnoreCase("InsertAt")) {
                    String[] location = values[2].split(",") ;
                    int len = Integer.parseInt(location[1]) ;
                    // pos is one-based and counts bytes from the right end of the target. For
                    // example, target "0x11223344" with "0xAB InsertAt 2,1" keeps "1122", inserts
                    // "AB" and keeps "44", storing "0x1122AB44".
                    int offset = Integer.parseInt(location[0]) - 1 ;

                    if (routineInfo.typeForOperand(routineInfo.getQualifiers().get(qualifier)) == RoutineDataType.Hex) {

                        String value = routineInfo.stringForOperand(routineInfo.getQualifiers().get(qualifier)).substring(2) ;

                        String replace = null;
                        RoutineDataType insertDataType = routineInfo.typeForOperand(values[0]) ;
                        if (insertDataType == RoutineDataType.Hex) {
                            String replaceVal = routineInfo.stringForOperand(values[0]).substring(2) ;//0x后面

                            // A hex source contributes only the digits of its last len bytes, so
                            // len 1 of 0x1234 gives "34".
                            replace = replaceVal.substring(replaceVal.length() - len * 2);

                        } else if (insertDataType == RoutineDataType.Int) {
                            // The inner format builds a pattern such as "%04X" for len 2, so the
                            // int 10 becomes "000A". The padding is len*2 digits.
                            replace = String.format(Locale.CANADA,String.format(Locale.CANADA,String.format(Locale.CANADA,"%%0%dX",len * 2),routineInfo.intForOperand(values[0])));
                        }



                        value = value.substring(0,value.length() - (len + offset) * 2) +
                        replace +
                        value.substring(value.length() - offset * 2) ;
                        value = String.format(Locale.CANADA,"0x%s", value) ;

                        routineInfo.getQualifiers().put(qualifier,value) ;
                    }
                }

            } else {
                routineInfo.getQualifiers().put(qualifier,val) ;
            }
            return JobState.Done ;
        }
        // Unknown operators leave the qualifiers untouched and still report Done.
        return JobState.Done ;
    }


    // Returns the branch's goto index, or -2 when the branch does not apply.
    private int evaluateBranch(MDXJobBranchData branch)
    {
        String qualifier ;
        String value ;
        String result ;
        String operator ;
        String operand ;

        qualifier = branch.getStoredName() ;
        result = branch.getResult() ;
        value = branch.getValue() ;
        operand = routineInfo.getQualifiers().get(qualifier) ;

        // A branch with neither a result nor a stored name always applies.
        if (result == null && qualifier == null) {
            return branch.getGotoInt() ;
        }

        // A result branch applies only when its result matches lastResult, ignoring case.
        if (result != null) {
            if (result.equalsIgnoreCase(lastResult)) {
                return branch.getGotoInt() ;
            } else {
                return -2 ;
            }
        }

        boolean done = false ;


        // A value starting with '!' is compared as text, including the '!', against the stored
        // operand, using EQ or NE. If it doesn't match, or the operator is something else, the
        // branch returns -2 with no numeric test.
        if (value.charAt(0) == '!') {
            if (value.equalsIgnoreCase(operand)&& branch.getOperator().equalsIgnoreCase("EQ")) {
                return  branch.getGotoInt() ;
            } else if (!value.equalsIgnoreCase(operand)&& branch.getOperator().equalsIgnoreCase("NE")){
                return  branch.getGotoInt() ;
            }

            done = true ;
        }

        if (!done) {
            // Otherwise both sides are converted to floats and the operator picks the test; a
            // stored "12" against value "10" with GT applies, for example. An unknown operator
            // never applies.
            float val1 = routineInfo.floatForOperand(operand) ;
            float val2 = routineInfo.floatForOperand(value) ;

            operator = branch.getOperator() ;
            if (operator.equalsIgnoreCase("EQ")) {
                if (val1 == val2) {
                    return branch.getGotoInt() ;
                }
            }
            else if (operator.equalsIgnoreCase("NE")) {
                if (val1 != val2) {
                    return branch.getGotoInt() ;
                }
            }
            else if (operator.equalsIgnoreCase("GT")) {
                if (val1 > val2) {
                    return branch.getGotoInt() ;
                }
            }
            else if (operator.equalsIgnoreCase("GE")) {
                if (val1 >= val2) {
                    return branch.getGotoInt() ;
                }
            }
            else if (operator.equalsIgnoreCase("LT")) {
                if (val1 < val2) {
                    return branch.getGotoInt() ;
                }
            }
            else if (operator.equalsIgnoreCase("LE")) {
                if (val1 <= val2) {
                    return branch.getGotoInt() ;
                }
            }
        }
        return -2 ;
    }



    /**
     * Called before the run starts and before every message; each call shows the USER_TASK HUD
     * with this executor attached while hasWarningUp is false.
     */
    private void checkWarningState()
    {
        if (!hasWarningUp) {
            //need to show the warning hud
            owner.showHUDWithMode(HUDMode.USER_TASK, this);
        }
    }


    private void showContinue()
    {

    }

    private void showChoiceWithPositive(String positiveStr, String negativeStr)
    {
        // Records the two choice labels only; nothing is displayed here.
        positiveChoice = positiveStr ;
        negativeChoice = negativeStr ;
    }


    private JobSession jobSessionFromString(String sessionStr)
    {
        // Matching ignores case, and any unrecognized string maps to Ignore, the same as "IGNORE".
        if (sessionStr.equalsIgnoreCase("IGNORE")) {
            return JobSession.Ignore ;
        }
        if (sessionStr.equalsIgnoreCase("DEFAULT")) {
            return JobSession.Default ;
        }
        if (sessionStr.equalsIgnoreCase("EXTENDED_LOCKED")) {
            return JobSession.ExtendedLocked ;
        }
        if (sessionStr.equalsIgnoreCase("EXTENDED_UNLOCKED")) {
            return JobSession.ExtendedUnlocked ;
        }

        return JobSession.Ignore ;
    }

}
