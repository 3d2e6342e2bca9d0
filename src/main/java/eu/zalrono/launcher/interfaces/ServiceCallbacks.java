/*
 * Declares two callbacks for implementers: emitOffer takes one string, killService takes no
 * arguments.
 */
package eu.zalrono.launcher.interfaces;

public interface ServiceCallbacks {
    public void emitOffer(String Offer);
    public void killService();
}
