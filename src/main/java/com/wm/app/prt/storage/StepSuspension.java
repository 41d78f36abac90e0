package com.wm.app.prt.storage;

/**
 * One entry of an instance's suspension list (a row of PRTSTEPSUSPENSION): the step that was
 * suspended and the id of the subprocess instance that suspended it, which may be null.
 */
public class StepSuspension {

    private final String spid;
    private final String sid;

    /**
     * The order is the column order of the suspension query: SUBPROCESSINSTANCEID, then STEPID.
     *
     * @param spid the subprocess instance id, or null
     * @param sid  the suspended step id
     */
    public StepSuspension(String spid, String sid) {
        this.spid = spid;
        this.sid = sid;
    }

    public String getSpid() {
        return spid;
    }

    public String getSid() {
        return sid;
    }
}
