// Stand-in for the analytics API: an event the collector refuses.
package com.wm.optimize.webservicedca;

public class InvalidProcessEvent extends Exception {
    public InvalidProcessEvent(String message) {
        super(message);
    }
}
