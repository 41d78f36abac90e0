// Stand-in for the host API: the base of the host's message bundles, a list of {key, pattern} rows.
package com.wm.util;

import java.util.ListResourceBundle;

public abstract class B2BListResourceBundle extends ListResourceBundle {
}
