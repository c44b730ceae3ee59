/*
 * Holds the five views of a list row, found once through mapBindings, and stores a filter string
 * that no view reads, so a binding pass only clears the dirty flags. A row view is wrapped with
 * bind, which checks the root's layout tag first.
 */
package com.mivorio.dev137436.app444986.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.mivorio.dev137436.app444986.R;

/**
 * The binding of the list row layout list_4x3_title_desc_date_01 (<data class="ItemBinding">, one
 * variable, filter, BR id 53, that no expression uses), as the data binding compiler generates it.
 */
public class ItemBinding extends ViewDataBinding
{
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Each view id maps to its slot in the bindings array; slot 0 belongs to the root, whose
        // tag ends in _0, hence six slots in mapBindings.
        sViewsWithIds.put(R.id.image, 1);
        sViewsWithIds.put(R.id.title, 2);
        sViewsWithIds.put(R.id.subtitle, 3);
        sViewsWithIds.put(R.id.detail, 4);
        sViewsWithIds.put(R.id.extra, 5);
    }
    public final ImageView image;
    public final TextView title;
    public final TextView subtitle;
    public final TextView detail;
    public final TextView extra;
    private String mFilter;
    /**
     * Starts with every bit set so the binding counts as pending; invalidateAll in the constructor
     * narrows it to bit 0.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 tells the base class this binding observes no fields.
        super(bindingComponent, root, 0);
        this.image = (ImageView) bindings[1];
        this.title = (TextView) bindings[2];
        this.subtitle = (TextView) bindings[3];
        this.detail = (TextView) bindings[4];
        this.extra = (TextView) bindings[5];
        // Tagging the root lets the binding be found again from the view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 0 is the only flag; requestRebind schedules a binding pass.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Any other id returns false, telling the caller the variable does not belong to this
        // layout.
        if (53 == variableId) {
            setFilter((String) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setFilter(String Filter) {
        // Sets no dirty flag and requests no rebind, as no view depends on the filter.
        this.mFilter = Filter;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observed fields, every change is reported as not handled.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Flags are taken and cleared under the same lock invalidateAll uses, so
            // hasPendingBindings turns false once a pass has run.
            mDirtyFlags = 0;
        }
        // batch finished
    }

    public static ItemBinding bind(View view) {
        // A view inflated from another layout has a different tag and is rejected before its
        // children are cast.
        if (!"layout/list_4x3_title_desc_date_01_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ItemBinding(null, view);
    }
}
