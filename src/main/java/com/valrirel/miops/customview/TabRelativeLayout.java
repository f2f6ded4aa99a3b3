/*
 * Layout for one tab, holding the settings a DKTunerView reads through refreshFromTab: unit,
 * description, tuner mode, range and a semicolon-separated lookup. All of these are loaded once
 * from XML attributes. It also keeps the tab's current value, its index, an active flag with a
 * listener notified on activation, and a list of scenario steps.
 */
package com.valrirel.miops.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.valrirel.miops.R;
import com.valrirel.miops.arrayadapters.ScenarioStepsListAdapter;
import com.valrirel.miops.fragments.scenario.Step;
import com.valrirel.miops.listeners.TabActivityListener;

import java.util.Arrays;
import java.util.List;

public class TabRelativeLayout extends RelativeLayout {

    /**
     * Null until setIndex is called.
     */
    private Integer index;
    private TabActivityListener tabActivityListener;
    private boolean isActive = false;

    //ATTRIBUTES
    private String mUnit;
    private String mDesc;
    private DKTunerView.TunerMode mTunerMode;
    private Integer mMin;
    private Integer mMax;
    private String mLookup;


    /**
     * Stored as Object, but DKTunerView.refreshFromTab casts it to String, so it must hold a
     * String when the tab is read.
     */
    private Object value;
    private Object lookupValue;

    /**
     * Split form of mLookup, used to turn a lookup entry into its index.
     */
    private List<String> lookup;
    private List<Step> list;

    public TabRelativeLayout(Context context) {
        super(context);
        init(null, 0);
    }

    public TabRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TabRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TabRelativeLayout, defStyle, 0);

        initAttributes(a);

        a.recycle();

    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getIndex() {
        return index;
    }

    private void initAttributes(TypedArray a) {


        CharSequence s;

        s = a.getText(R.styleable.TabRelativeLayout_unitText);
        if (s != null) {
            mUnit = s.toString();
        }
        s = a.getText(R.styleable.TabRelativeLayout_descText);
        if (s != null) {
            mDesc = s.toString();
        }


        // The integer attribute is an ordinal into TunerMode, so it must lie between 0 and 4. When
        // absent it is 0, which is Basic.
        mTunerMode = DKTunerView.TunerMode.values()[a.getInt(R.styleable.TabRelativeLayout_tunerMode, 0)];

        // The range defaults to 0 to 100 when not given.
        mMin = a.getInt(R.styleable.TabRelativeLayout_min, 0);
        mMax = a.getInt(R.styleable.TabRelativeLayout_max, 100);

        s = a.getText(R.styleable.TabRelativeLayout_lookup);
        // A missing lookup becomes an empty string, so the split below yields a one-element list
        // holding an empty entry.
        if (s == null) {
            mLookup = "";
        } else {
            mLookup = s.toString();
        }

        lookup = Arrays.asList(mLookup.split(";"));
    }

//////////////////////////// VALUES CUSTOM SETTERS

    public TabRelativeLayout setValue(Object value) {
        this.value = value;
        return this;
    }

    public TabRelativeLayout setLookupValue(Object lookupValue) {
        this.lookupValue = lookupValue;
        // value becomes the entry's index as text. With lookup a;b;c, setting c gives 2, and an
        // entry not in the list gives -1.
        this.value = Integer.toString(lookup.indexOf(lookupValue));
        return this;
    }

    /////////////////////////// VALUES GETTERS
    public Object getValue(){
        return value;
    }

    public Integer getMin() {
        return mMin;
    }
    public Integer getMax() {
        return mMax;
    }



    public void setTabActivityListener(TabActivityListener tabActivityListener) {
        this.tabActivityListener = tabActivityListener;
    }

    public void activate() {
        // The flag is set before notifying, so it stays true even if the listener is missing or
        // throws.
        this.isActive = true;

        // A missing listener, or any RuntimeException from onActivate, is printed rather than
        // propagated.
        try {
            if (tabActivityListener == null) {
                throw new RuntimeException("tab activity listener is null");
            }

            tabActivityListener.onActivate(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void deactivate() {
        this.isActive = false;
    }

    public boolean isActive() {
        return isActive;
    }


    // others get
    public String getUnit() {
        return mUnit;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getLookup() {
        return mLookup;
    }

    public DKTunerView.TunerMode getTunerMode() {
        return mTunerMode;
    }

    public void setList(List<Step> list) {
        this.list = list;
        // The list is passed to ScenarioStepsListAdapter.assignLastStep both here and on every
        // getList call.
        ScenarioStepsListAdapter.assignLastStep(list);
    }

    public List<Step> getList() {
        ScenarioStepsListAdapter.assignLastStep(list);
        return list;
    }

    public Object getLookupValue() {
        return lookupValue;
    }

}
