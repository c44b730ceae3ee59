package androidx.databinding;

/**
 * What the data binding compiler generates for an app to hand its bindings their binding adapters;
 * this app's layouts use no instance binding adapters, so it is empty.
 */
public interface DataBindingComponent
{
}
