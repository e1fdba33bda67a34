// Stand-in for Capacitor's Plugin base class: Capacitor's Android core needs Google-only artifacts
// and cannot be built here. MainActivity only names plugin classes by this type.
package com.getcapacitor;

/**
 * Empty in this stub, unlike Capacitor's Plugin, which holds bridge and call handling.
 */
public class Plugin {
}
