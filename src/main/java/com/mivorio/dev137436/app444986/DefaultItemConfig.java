/*
 * Concrete ListItemConfig subclass that adds nothing to its parent class.
 */
package com.mivorio.dev137436.app444986;

public final class DefaultItemConfig extends ListItemConfig {

}
