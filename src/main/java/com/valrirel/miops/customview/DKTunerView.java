/*
 * Rotary tuner image that hands its touch events to an EventHandler chosen by the tuner mode.
 * refresh, or refreshFromTab with a tab's settings, stores the range and lookup list, builds the
 * handler, then seeds the value. The handler reports each new value back through
 * updateCurrentValue, which formats it with the mode's TextFormatter and writes it to a TextView
 * found by id in the root view. Unit and description labels are other TextViews found the same
 * way, with their ids read from XML attributes.
 */
package com.valrirel.miops.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.TextView;

import com.valrirel.miops.R;
import com.valrirel.miops.customview.eventHandler.EventHandler;
import com.valrirel.miops.utils.TextFormatter;

import java.util.Arrays;
import java.util.List;

public class DKTunerView extends AppCompatImageView {
    private static final float DEFAULT_ANGLE_INTERVAL = 1f;
    /**
     * Last value the handler reported, as text. In Lookup mode it holds an index into lookup, not
     * the entry itself.
     */
    private String currentValue;
    /**
     * Null until refresh runs, so touch events must not arrive before the first refresh.
     */
    private EventHandler eventHandler;
    private List<String> lookup;
    private TunerMode tunerMode;

    private float mAngleInterval;
    /**
     * TextView resource ids looked up in the root view; each is 0 when its attribute is absent.
     */
    private Integer mValueTextViewId;
    private Integer mMin;
    private Integer mMax;
    private Integer mUnitTextViewId;
    private Integer mDescTextViewId;
    private OnDKTunerViewChangeListener mOnDKTunerViewChangeListener;


    public void refreshFromTab(TabRelativeLayout tab) {
        this.refresh(tab.getMin(), tab.getMax(), tab.getLookup(), tab.getTunerMode(), (String) tab.getValue(), tab.getUnit(), tab.getDesc());
    }

    /**
     * Order matters: min, max and lookup must be stored before setTunerMode builds the handler
     * from them. The handler must exist before setCurrentValue, which calls back into
     * updateCurrentValue and needs tunerMode and lookup.
     */
    public void refresh(Integer mMin, Integer mMax, String lookup, TunerMode tunerMode, String currentValue, String unit, String desc) {
        setMin(mMin);
        setMax(mMax);
        setLookup(lookup);
        setTunerMode(tunerMode);
        setCurrentValue(currentValue);
        setUnitText(unit);
        setDescText(desc);
    }

    private void setMin(Integer mMin) {
        this.mMin = mMin;
    }

    private void setMax(Integer mMax) {
        this.mMax = mMax;
    }

    private DKTunerView setTunerMode(TunerMode tunerMode) {

        this.tunerMode = tunerMode;

        // Time, Basic and TimeMillis share the range-based dial handler. Switch toggles between
        // the mode's two strings, ON first, and Lookup gets a dial over indexes 0 to size-1.
        switch (tunerMode) {
            case Time:
            case Basic:
            case TimeMillis:
                eventHandler = EventHandler.EventHandlerFactory.createEventHandler(this, mMin, mMax, mAngleInterval);
                break;

            case Switch:
                eventHandler = EventHandler.EventHandlerFactory.createEventHandler(this, tunerMode.getValues()[0], tunerMode.getValues()[1]);
                break;

            case Lookup:
                eventHandler = EventHandler.EventHandlerFactory.createEventHandler(this, lookup, mAngleInterval);
        }

        return this;
    }

    private DKTunerView setCurrentValue(String currentValue) {
        eventHandler.setCurrentValue(currentValue);
        return this;
    }

    private void setUnitText(String unitText) {
        setTextViewText(mUnitTextViewId, unitText);
    }

    private void setDescText(String descText) {
        setTextViewText(mDescTextViewId, descText);
    }

    public DKTunerView(Context context) {
        super(context);
        init(null, 0);
    }

    public DKTunerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public DKTunerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // The handler's return value decides whether the rest of the gesture is delivered to this
        // view.
        return eventHandler.handle(event);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DKTunerView, defStyle, 0);
        initAttributes(a);
        a.recycle();
    }

    private void initAttributes(TypedArray a) {
        // Defaults to 1 degree per value unit.
        mAngleInterval = a.getFloat(R.styleable.DKTunerView_angleInterval, DEFAULT_ANGLE_INTERVAL);
        mValueTextViewId = a.getResourceId(R.styleable.DKTunerView_valueText, 0);
        mUnitTextViewId = a.getResourceId(R.styleable.DKTunerView_unitText, 0);
        mDescTextViewId = a.getResourceId(R.styleable.DKTunerView_descText, 0);
    }

    private DKTunerView setOnDKTunerViewChangeListener(OnDKTunerViewChangeListener onDKTunerViewChangeListener) {
        mOnDKTunerViewChangeListener = onDKTunerViewChangeListener;
        return this;
    }

    public void updateCurrentValue(String value) {

        // The listener captures the value TextView once. Later calls only swap in the current
        // lookup list, because setLookup builds a new list on every refresh.
        if (mOnDKTunerViewChangeListener == null)
            setOnDKTunerViewChangeListener(new SimpleOnDKTunerViewChangeListener((TextView) getRootView().findViewById(this.mValueTextViewId), lookup));
        else
            mOnDKTunerViewChangeListener.setLookup(lookup);

        currentValue = value;

        mOnDKTunerViewChangeListener.onChange(currentValue, tunerMode.textFormatter);
    }

    public String getCurrentValue() {
        return currentValue;
    }

    public String getCurrentLookupValue() {
        // currentValue is an index: with lookup a;b;c and currentValue 1, this returns b.
        return lookup.get(Integer.parseInt(currentValue));
    }

    private void setTextViewText(int textViewId, String text) {
        TextView textView = (TextView) getRootView().findViewById(textViewId);
        textView.setText(text);
    }

    public void setUnitTextSize(float dimension) {
        setTextViewSize(mUnitTextViewId, dimension);
    }

    public void setDescTextSize(float dimension) {
        setTextViewSize(mDescTextViewId, dimension);
    }

    public void setValueTextSize(float dimension) {
        setTextViewSize(mValueTextViewId, dimension);
    }

    private void setLookup(String lookup) {
        // Splits on semicolons, so a;b;c gives three entries. An empty string gives one empty
        // entry, and trailing empty pieces are dropped.
        this.lookup = Arrays.asList(lookup.split(";"));
    }

    private void setTextViewSize(int textViewId, float dimension) {
        TextView textView = (TextView) getRootView().findViewById(textViewId);
        // The size is taken in raw pixels, not scaled units.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension);
    }


    /**
     * Ordinal order matters: TabRelativeLayout maps its integer tunerMode attribute to values() by
     * position.
     */
    public enum TunerMode {
        Basic(null, TextFormatter.Echo),
        Switch(new String[]{"ON", "OFF"}, TextFormatter.Echo),
        Time(null, TextFormatter.Time),
        Lookup(null, TextFormatter.Lookup),
        TimeMillis(null, TextFormatter.TimeMillis);

        /**
         * Only Switch has values, its two toggle states; the other modes leave this null.
         */
        private final String[] values;
        private final TextFormatter textFormatter;
        public String[] getValues() {
            return values;
        }

        TunerMode(String[] values, TextFormatter textFormatter) {
            this.values = values;
            this.textFormatter = textFormatter;
        }
    }

    /**
     * Writes each change to the value TextView, formatted with the given formatter and the current
     * lookup list.
     */
    private static class SimpleOnDKTunerViewChangeListener implements OnDKTunerViewChangeListener {

        private List<String> lookup;
        private final TextView valueTextView;

        private SimpleOnDKTunerViewChangeListener(TextView valueTextView, List<String> lookup) {
            this.valueTextView = valueTextView;
            this.lookup = lookup;
        }

        @Override
        public void onChange(String value, TextFormatter textFormatter) {
            valueTextView.setText(textFormatter.format(value, lookup));
        }

        @Override
        public void setLookup(List<String> lookup) {
            this.lookup = lookup;
        }
    }

    public interface OnDKTunerViewChangeListener {
        void onChange(String value, TextFormatter textFormatter);

        void setLookup(List<String> lookup);
    }
}
