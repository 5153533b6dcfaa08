/*
 * Lets a component receive the ConnectionBean it should use.
 */
package net.jallanor.PCAny;

public interface ConnectionSettable {
    
    public void setConnection (ConnectionBean conn);
}
