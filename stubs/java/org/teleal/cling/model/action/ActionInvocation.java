// Stand-in for Cling 1.x (not served): one action call, named for the callbacks.
package org.teleal.cling.model.action;

public class ActionInvocation {
    private final String actionName;

    public ActionInvocation(String actionName) { this.actionName = actionName; }

    @Override public String toString() { return "(ActionInvocation) " + actionName; }
}
