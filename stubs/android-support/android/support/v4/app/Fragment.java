/*
 * Stand-in for the old support library's android.support.v4.app.Fragment, which can't be had here
 * (only its AndroidX successor is served). Glide 3.7.0 names it in a Glide.with overload, so javac
 * needs the name to compile any Glide.with call; nothing in the app is ever one, so Glide takes its
 * framework path.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
