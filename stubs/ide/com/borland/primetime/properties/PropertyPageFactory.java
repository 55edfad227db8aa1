/* Stand-in for the host IDE's API: only what the plug-ins call, not the IDE itself. */
package com.borland.primetime.properties;

/** Makes a settings page. */
public class PropertyPageFactory {
}
