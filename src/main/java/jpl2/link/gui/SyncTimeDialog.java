package jpl2.link.gui;

/**
 * Has no fields or methods, so it carries no state or behaviour.
 */
public class SyncTimeDialog {
    
}
