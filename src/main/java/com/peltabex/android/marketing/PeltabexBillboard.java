package com.peltabex.android.marketing;

/**
 * A billboard of marketing content.
 */
public class PeltabexBillboard {
    /**
     * What a billboard is attached with; handed to a mediator's startManagement.
     */
    public static class AttachParameters {
    }
}
