/*
 * Draws a scrollable bar chart as an Android view: y-axis grid lines with formatted labels on the
 * left, a value above each bar (below it for negative values), and a text label under the x-axis.
 * setDataSet stores the data, measures the y-label column, lays out the plot area with layoutPlot,
 * scrolls to the last bars and caches the min and max of the visible bars, which onDraw and tap
 * handling use to map values to pixels. onSizeChanged sets the content bounds, and it and
 * setDataSet both derive barWidth as plotWidth divided by visibleCount. The scroll position is
 * counted in bars: the gesture handler turns drags and flings from pixels into bars through
 * barWidth, and when highlighting is on a single tap selects a bar and notifies the listeners.
 */
package jp.gr.java_conf.kino.walkroid.ui.chart.barchart;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import androidx.activity.i_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import chart.AnimationUpdateListener;
import chart.DefaultYAxis;
import chart.FlingAnimationListener;
import chart.PatternValueFormatter;
import chart.ValueFormatter;
import chart.YAxis;
import res.Styleables;

public final class BarChart extends View {
    @NotNull
    public final i_2 scrollRunnable;
    /**
     * The tap handler casts every element to OnBarSelectListener, so this raw list must hold only
     * those.
     */
    public final ArrayList selectionListeners = new ArrayList();

    @NotNull
    public final String emptyText;
    public final boolean highlightEnabled;
    /**
     * Upper bound on how many bar slots share the plot width; read from style index 7, default 6.
     */
    public final int visibleCountLimit;
    @NotNull
    public DataSet dataSet;
    @NotNull
    public YAxis yAxis;
    /**
     * Seeds for minInRange and maxInRange. The defaults, Float.MAX_VALUE here and -Float.MAX_VALUE
     * for fixedMax, never win a comparison, so the range comes from the data alone; a fixedMin of
     * 0 with bars 5 and 3 gives a minimum of 0.
     */
    public float fixedMin;
    public float fixedMax;
    @NotNull
    public ValueFormatter yValueFormatter;
    @NotNull
    public ValueFormatter barValueFormatter;
    /**
     * Counted in bars: the integer part is the first visible bar and the fraction is how far it
     * has slid off the left edge. setNormScrollValue keeps it between 0 and count minus
     * visibleCount.
     */
    public float scrollPosition;
    /**
     * The same upper bound floored at 0; onFling turns it into pixels to limit the Scroller.
     */
    public float maxScrollPosition;
    /**
     * Between 1 and visibleCountLimit; it is never 0, so the barWidth division stays finite.
     */
    public int visibleCount;
    /**
     * Absolute index into the bars, with -1 for no selection.
     */
    public int selectedIndex;
    public float flingStartX;
    public float flingStartY;
    public float touchDownX;
    public float touchDownY;
    /**
     * Value range of the visibleCount + 1 bars starting at the first visible one (the extra bar is
     * the partly shown one); onDraw and taps feed it to yAxis.setRange.
     */
    public float maxVisible;
    public float minVisible;
    /**
     * Pixels per bar slot. It starts at 1 so pixel-to-bar conversions made before the first layout
     * do not divide by zero.
     */
    public float barWidth = 1.0F;
    /**
     * Top margin of one x-label height, reserved only when some value is positive, so value text
     * above the tallest bar has room.
     */
    public float xAxisSpace;
    /**
     * Bottom margin reserved only when some value is negative, for value text drawn under negative
     * bars.
     */
    public float npleft;
    public final float labelGap;
    /**
     * View size minus padding, set in onSizeChanged; the plot fields below are carved out of it by
     * layoutPlot.
     */
    public float contentWidth;
    public float contentHeight;
    public float contentLeft;
    public float contentTop;
    public float contentRight;
    public float contentBottom;
    public float labelWidth;
    public float plotWidth;
    public float plotHeight;
    public float plotLeft;
    public float plotTop;
    public float plotRight;
    public float plotBottom;
    /**
     * Full line height, top to bottom, of the bar-label text; it is reserved below the plot and is
     * also the baseline offset for labels under the x-axis.
     */
    public final float valueTextHeight;
    /**
     * Half of ascent plus descent; subtracting it from a grid line's y centres the label on the
     * line. For ascent -10 and descent 3 it is -3.5, so the baseline goes 3.5 px below the line.
     */
    public final float yLabelBaselineOffset;
    public final float xLabelHeight;
    /**
     * Both are positive distances: value text sits its descent above a bar's top, or its ascent
     * below a negative bar's bottom, so the glyphs clear the bar.
     */
    public final float xLabelAscent;
    public final float xLabelDescent;
    @NotNull
    public final Paint barPaint;
    @NotNull
    public final Paint selectedBarPaint;
    @NotNull
    public final Paint gridPaint;
    @NotNull
    public final Paint valueTextPaint;
    @NotNull
    public final Paint yLabelPaint;
    @NotNull
    public final Paint xLabelPaint;
    @NotNull
    public final GestureDetector gestureDetector;
    @NotNull
    public final Scroller scroller;
    @NotNull
    public final ValueAnimator flingAnimator;
    @NotNull
    public final ValueAnimator barAnimator;

    public BarChart(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        // Attributes are read by index into Styleables.barChart; the finally block recycles the
        // array even if one of the reads throws.
        TypedArray styleList = context.getTheme().obtainStyledAttributes(attrs, Styleables.barChart, 0, 0);

        try {
            float density = context.getResources().getDisplayMetrics().density;
            float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

            // 棒グラフの色
            int barColor = styleList.getColor(0, -12627531);
            this.barPaint = new Paint();
            this.barPaint.setColor(barColor);
            this.barPaint.setStyle(Style.FILL);

            // 選択された棒グラフの色
            int selectedBarColor = styleList.getColor(10, -49023);
            this.selectedBarPaint = new Paint();
            this.selectedBarPaint.setColor(selectedBarColor);
            this.selectedBarPaint.setStyle(Style.FILL);

            // グラフ内の補助線の色
            int gridLineColor = styleList.getColor(6, 1610612736);
            this.gridPaint = new Paint();
            this.gridPaint.setColor(gridLineColor);
            this.gridPaint.setStyle(Style.STROKE);

            // x軸の下に表示する棒のラベルの色とサイズ
            int valueTextColor = styleList.getColor(11, -587202560);
            int valueTextSizeSp = 11;
            // 11 sp times scaledDensity gives the default size in pixels, used only when the
            // attribute is absent.
            float defaultValueTextSize = scaledDensity * valueTextSizeSp;
            float valueTextSize = styleList.getDimension(12, defaultValueTextSize);
            this.valueTextPaint = new Paint();
            this.valueTextPaint.setColor(valueTextColor);
            this.valueTextPaint.setTextAlign(Align.CENTER);
            this.valueTextPaint.setTextSize(valueTextSize);

            // y軸ラベルの色とサイズ
            int ylabelTextColor = styleList.getColor(13, -587202560);
            int yLabelTextSizeSp = 11;
            float defaultYLabelTextSize = scaledDensity * yLabelTextSizeSp;
            float yLabelTextSize = styleList.getDimension(15, defaultYLabelTextSize);
            this.yLabelPaint = new Paint();
            this.yLabelPaint.setColor(ylabelTextColor);
            this.yLabelPaint.setTextAlign(Align.RIGHT);
            this.yLabelPaint.setTextSize(yLabelTextSize);

            // 棒の上に表示する数値の色とサイズ
            int xlabelTextColor = styleList.getColor(1, -587202560);
            int xLabelTextSizeSp = 11;
            float defaultXLabelTextSize = scaledDensity * xLabelTextSizeSp;
            float xLabelTextSize = styleList.getDimension(3, defaultXLabelTextSize);
            this.xLabelPaint = new Paint();
            this.xLabelPaint.setColor(xlabelTextColor);
            this.xLabelPaint.setTextAlign(Align.CENTER);
            this.xLabelPaint.setTextSize(xLabelTextSize);

            FontMetrics valueTextFontMetrics = this.valueTextPaint.getFontMetrics();
            this.valueTextHeight = valueTextFontMetrics.bottom - valueTextFontMetrics.top;
            float labelGapDp = 6;
            this.labelGap = labelGapDp * density;
            FontMetrics yLabelFontMetrics = this.yLabelPaint.getFontMetrics();
            this.yLabelBaselineOffset = (yLabelFontMetrics.ascent + yLabelFontMetrics.descent) / 2;
            FontMetrics xLabelFontMetrics = this.xLabelPaint.getFontMetrics();
            this.xLabelHeight = xLabelFontMetrics.bottom - xLabelFontMetrics.top;
            this.xLabelAscent = -xLabelFontMetrics.top;
            this.xLabelDescent = xLabelFontMetrics.bottom;
            this.dataSet = new DataSet();
            this.selectedIndex = -1;
            String emptyMessage = styleList.getString(8);
            this.emptyText = emptyMessage == null ? "" : emptyMessage;
            this.highlightEnabled = styleList.getBoolean(9, false);
            this.visibleCountLimit = styleList.getInteger(7, 6);
            this.fixedMin = styleList.getFloat(5, Float.MAX_VALUE);
            this.fixedMax = styleList.getFloat(4, -3.4028235E38F);
            this.yAxis = new DefaultYAxis();
            this.yValueFormatter = new PatternValueFormatter(styleList.getString(14));
            this.barValueFormatter = new PatternValueFormatter(styleList.getString(2));
            // A fresh DataSet has max -Float.MAX_VALUE and min Float.MAX_VALUE, so both margins
            // start at 0.
            this.xAxisSpace = this.dataSet.max > 0.0F ? this.xLabelHeight : 0.0F;
            this.npleft = (this.dataSet.min < 0.0F) ? this.xLabelHeight : 0.0F;
            // With no bars min gives 0, and the outer max lifts it to 1.
            this.visibleCount = Math.max(Math.min(this.dataSet.count(), this.visibleCountLimit), 1);
            // With 0 bars and visibleCount 1 the upper bound is -1, and it is applied after the
            // lower clamp, so the position starts at -1; onDraw guards its loops with Math.max(0,
            // firstIndex).
            this.setNormScrollValue(0.0F);
            this.gestureDetector = new GestureDetector(this.getContext(), new BarChart.GestureHandler());
            // Long press is turned off, so holding a finger and then moving still arrives as
            // onScroll drags.
            this.gestureDetector.setIsLongpressEnabled(false);
            // The third argument turns on flywheel, so a fling made during a running fling adds to
            // its velocity.
            this.scroller = new Scroller(context, null, true);
            // onFling sets this animator's duration to the Scroller's and starts it; updateFling
            // cancels it once the Scroller has finished.
            ValueAnimator flingValueAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
            this.flingAnimator = flingValueAnimator;
            this.flingAnimator.addUpdateListener(new FlingAnimationListener(this));
            ValueAnimator barValueAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
            this.barAnimator = barValueAnimator;
            this.barAnimator.setDuration(300L);
            this.barAnimator.addUpdateListener(new AnimationUpdateListener(this));
            this.scrollRunnable = new i_2(this, 1);
        } finally {
            styleList.recycle();
        }

    }

    // スクローラーの位置に合わせてスクロール位置を更新し、止まっていればアニメーションを止める
    public static void updateFling(BarChart chart) {
        // Advances the Scroller and divides its pixel x by barWidth to get bars (currX 450 with
        // barWidth 90 gives 5.0). It then removes and re-posts scrollRunnable, so that callback
        // fires only 100 ms after the last update. Once the Scroller reports finished, the frame
        // animator is cancelled instead.
        if (!chart.scroller.isFinished()) {
            chart.scroller.computeScrollOffset();
            chart.setNormScrollValue(chart.scroller.getCurrX() / chart.barWidth);
            chart.removeCallbacks(chart.scrollRunnable);
            chart.postDelayed(chart.scrollRunnable, 100L);
            chart.invalidate();
        } else {
            chart.flingAnimator.cancel();
        }
    }

    // y軸ラベルの最大幅を測る
    public final float measureLabelWidth() {
        // Sets the axis over the whole data range, not the visible window, so the label column
        // does not change width while scrolling. fixedMin and fixedMax are measured as well when
        // they reach past the data. The axis range is left changed, and onDraw sets it again
        // before drawing.
        yAxis.setRange(dataSet.min, dataSet.max);
        float width = 0.0F;
        for (Number tick : yAxis.getTicks()) {
            float textWidth = yLabelPaint.measureText(yValueFormatter.format(tick.floatValue()));
            if (width < textWidth) {
                width = textWidth;
            }
        }
        float min = fixedMin;
        if (min < dataSet.min) {
            float textWidth = yLabelPaint.measureText(yValueFormatter.format(min));
            if (width < textWidth) {
                width = textWidth;
            }
        }
        float dataMax = dataSet.max;
        float max = fixedMax;
        if (dataMax < max) {
            float textWidth = yLabelPaint.measureText(yValueFormatter.format(max));
            if (width < textWidth) {
                width = textWidth;
            }
        }
        return width;
    }

    public final float maxInRange(int start, int count) {
        // Scans bars from start for count bars, clipped to 0 and to the list size, starting from
        // fixedMax. An empty range returns fixedMax itself. Values 2, 7, 4 with start 1 and count
        // 5 scan indexes 1 and 2 and give 7.
        int index = Math.max(0, start);
        int end = Math.min(count + index, dataSet.bars.size());
        float max = fixedMax;
        for (; index < end; index++) {
            float value = ((Bar) dataSet.bars.get(index)).value;
            if (max < value) {
                max = value;
            }
        }
        return max;
    }

    public final float minInRange(int start, int count) {
        // Mirror of maxInRange: seeded with fixedMin, so the result is never above it, and an
        // empty range returns fixedMin.
        int index = Math.max(0, start);
        int end = Math.min(count + index, dataSet.bars.size());
        float min = fixedMin;
        for (; index < end; index++) {
            float value = ((Bar) dataSet.bars.get(index)).value;
            if (value < min) {
                min = value;
            }
        }
        return min;
    }

    @Override
    public final void onDraw(@NotNull Canvas canvas) {
        super.onDraw(canvas);
        // Clipped to the padded content first; after the y labels are drawn the clip narrows to
        // the plot's horizontal span.
        canvas.clipRect(this.contentLeft, this.contentTop, this.contentRight, this.contentBottom);
        // Truncation picks the partly hidden left bar (2.6 gives 2), and the extra slot in
        // barCount covers the partly shown bar on the right.
        int firstIndex = (int) this.scrollPosition;
        int barCount = this.visibleCount + 1;
        yAxis.setRange(this.minVisible, this.maxVisible);
        float plotH = this.plotHeight;
        float yHeight = yAxis.getHeight();

        // 値1あたりのピクセル数
        float scale;
        // A zero-height axis range would divide by zero, so scale falls back to 1.
        if (!(yHeight == 0.0F)) {
            scale = plotH / yHeight;
        } else {
            scale = 1.0F;
        }

        // 値0に対応するy座標
        float startY = this.plotTop + yAxis.getTopValue() * scale;
        float startX = plotLeft;
        float endX = this.plotRight;
        ArrayList gridPoints = new ArrayList();

        // y軸の目盛りの補助線の両端の座標を計算
        for (Number value : yAxis.getTicks()) {
            float y = -value.floatValue() * scale + startY;
            gridPoints.add(new PointF(startX, y));
            gridPoints.add(new PointF(endX, y));
        }

        // The x-axis line sits npleft below the plot and the y-axis rises xAxisSpace above it, so
        // both lines also frame the value-text margins.
        float xAxisY = plotBottom + npleft;
        float yAxisTop = plotTop - xAxisSpace;

        // x軸
        canvas.drawLine(plotLeft, xAxisY, plotRight, xAxisY, gridPaint);
        // y軸
        canvas.drawLine(plotLeft, yAxisTop, plotLeft, xAxisY, gridPaint);

        // y軸の目盛りを描画
        for (int i = 0; i < gridPoints.size() - 1; i += 2) {
            PointF start = (PointF) gridPoints.get(i);
            PointF end = (PointF) gridPoints.get(i + 1);
            canvas.drawLine(start.x, start.y, end.x, end.y, gridPaint);
        }

        // y軸のラベルを描画
        List<Float> ticks = yAxis.getTicks();
        // Pair i/2 matches ticks.get(i/2) only because getTicks returns the same ticks, in the
        // same order, as it did for gridPoints.
        for (int i = 0; i < gridPoints.size() - 1; i += 2) {
            PointF start = (PointF) gridPoints.get(i);
            float value = ((Number) ticks.get(i / 2)).floatValue();
            String label = this.yValueFormatter.format(value);
            // yLabelPaint is right-aligned, so each label ends labelGap to the left of the plot.
            canvas.drawText(label, start.x - labelGap, start.y - yLabelBaselineOffset, yLabelPaint);
        }

        // Bars and labels that slide past the y-axis are cut off horizontally, while text above or
        // below the plot stays visible vertically.
        canvas.clipRect(this.plotLeft, this.contentTop, this.plotRight, this.contentBottom);

        // 表示範囲の棒の中心のx座標
        ArrayList xPositions = new ArrayList();
        int startAt = Math.max(0, firstIndex);
        int end = Math.min(startAt + barCount, this.dataSet.count());
        for (int index = startAt; index < end; ++index) {
            // Bar centres in bar units (index + 0.5), converted to pixels below.
            xPositions.add((float) index + 0.5F);
        }

        // Pixel x of bar 0's left edge. With plotLeft 60, scrollPosition 2.5 and barWidth 80 the
        // origin is -140, and bar 3's centre lands at 3.5 * 80 - 140 = 140.
        float origin = plotLeft - scrollPosition * this.barWidth;
        for (int i = 0; i < xPositions.size(); ++i) {
            float x = ((Number) xPositions.get(i)).floatValue();
            xPositions.set(i, x * this.barWidth + origin);
        }

        // 左隣のラベルと重ならないラベルだけを表示する
        ArrayList labelVisible = new ArrayList();
        // Greedy left to right: a label is kept only if its left edge lies past the right edge of
        // the last kept one, with the first compared against contentLeft. The trailing space
        // widens each measured label slightly.
        float last = this.contentLeft;
        int labelStart = Math.max(0, firstIndex);
        for (int i = 0; i < xPositions.size(); ++i) {
            Bar bar = (Bar) this.dataSet.bars.get(i + labelStart);
            float textWidth = valueTextPaint.measureText(bar.label + " ");
            float x = ((Number) xPositions.get(i)).floatValue();
            float halfWidth = textWidth / 2;
            if (last < x - halfWidth) {
                labelVisible.add(Boolean.TRUE);
                last = x + halfWidth;
            } else {
                labelVisible.add(Boolean.FALSE);
            }
        }

        for (int i = 0; i < xPositions.size(); ++i) {
            if ((Boolean) labelVisible.get(i)) {
                Bar bar = (Bar) dataSet.bars.get(i + firstIndex);
                float x = ((Number) xPositions.get(i)).floatValue();
                canvas.drawText(bar.label, x, xAxisY + valueTextHeight, valueTextPaint);
            }
        }

        float barOrigin = plotLeft - scrollPosition * barWidth;
        ArrayList<RectF> barRects = new ArrayList<>();
        int rectStart = Math.max(0, firstIndex);
        int rectEnd = Math.min(rectStart + barCount, dataSet.count());
        for (int index = rectStart; index < rectEnd; ++index) {
            // Rectangles start in value units: with spacing 0.3, bar 2 spans 2.15 to 2.85 across,
            // covering 70% of its slot, and runs from its value to 0.
            float left = dataSet.barSpacing / 2 + (float) index;
            Bar bar = (Bar) dataSet.bars.get(index);
            float right = (float) index + 1.0F - dataSet.barSpacing / 2;
            barRects.add(new RectF(left, bar.value, right, 0.0F));
        }

        // 値の座標を画面の座標に変換
        for (RectF rect : barRects) {
            rect.left = rect.left * barWidth + barOrigin;
            rect.right = rect.right * barWidth + barOrigin;
            float top = -rect.top * scale + startY;
            rect.top = top;
            float bottom = -rect.bottom * scale + startY;
            rect.bottom = bottom;
            // For a negative value the 0 edge maps above the value edge, so the two are swapped to
            // keep top above bottom for drawRect.
            if (bottom < top) {
                rect.top = bottom;
                rect.bottom = top;
            }
        }

        // 棒の値を描画（負の値は棒の下側）
        for (int i = 0; i < barRects.size(); ++i) {
            float value = ((Bar) dataSet.bars.get(i + firstIndex)).value;
            String valueText = barValueFormatter.format(value);
            RectF rect = barRects.get(i);
            float x = ((Number) xPositions.get(i)).floatValue();
            float y;
            if (0.0F <= value) {
                y = rect.top - xLabelDescent;
            } else {
                y = rect.bottom + xLabelAscent;
            }
            canvas.drawText(valueText, x, y, xLabelPaint);
        }

        // 表示範囲内の棒を描画
        for (int i = 0; i < barRects.size(); ++i) {
            RectF rect = barRects.get(i);
            // Rectangles grow in x, so bars fully left of the plot are skipped and the loop stops
            // at the first bar fully to the right.
            if (!(rect.right < this.plotLeft)) {
                if (this.plotRight < rect.left) {
                    break;
                }

                Paint paint = this.barPaint;
                // selectedIndex is absolute, hence the firstIndex offset.
                if (this.highlightEnabled && i + firstIndex == this.selectedIndex) {
                    paint = this.selectedBarPaint;
                }

                canvas.drawRect(rect, paint);
            }
        }

        // データがないときのメッセージ
        if (this.dataSet.count() == 0) {
            // xLabelPaint is centre-aligned, so the message is centred horizontally, with its
            // baseline at the plot's vertical middle.
            float centerX = (this.plotLeft + this.plotRight) / (float) 2;
            float centerY = (this.plotTop + this.plotBottom) / (float) 2;
            canvas.drawText(this.emptyText, centerX, centerY, this.xLabelPaint);
        }
    }

    public final void setDataSet(@Nullable DataSet bars) {
        // The order matters: labelWidth and the margins are read by layoutPlot, visibleCount must
        // be set before the clamp uses it, the visible min and max come from the new position, and
        // barWidth needs the new plotWidth. The set's max and min are used as stored; nothing here
        // derives them from the bars.
        this.dataSet = bars == null ? new DataSet() : bars;
        this.labelWidth = this.measureLabelWidth();
        this.xAxisSpace = this.dataSet.max > 0.0F ? this.xLabelHeight : 0.0F;
        this.npleft = this.dataSet.min < 0.0F ? this.xLabelHeight : 0.0F;
        this.layoutPlot();
        this.visibleCount = Math.max(Math.min(this.dataSet.count(), this.visibleCountLimit), 1);
        float endScroll = (float)this.dataSet.count() - (float)this.visibleCount;
        this.setNormScrollValue(endScroll);
        int firstIndex = (int) this.scrollPosition;
        int barCount = this.visibleCount + 1;
        this.minVisible = this.minInRange(firstIndex, barCount);
        this.maxVisible = this.maxInRange(firstIndex, barCount);
        this.barWidth = this.plotWidth / (float)this.visibleCount;
        float max = (float)this.dataSet.count() - (float)this.visibleCount;
        this.maxScrollPosition = max < 0.0F ? 0.0F : max;
        this.invalidate();
    }

    public static final void scrollBy(BarChart chart, float distance) {
        // Pixels become bars: distance 40 with barWidth 80 adds 0.5. GestureDetector reports the
        // previous position minus the current one, so dragging left gives a positive distance and
        // moves to later bars.
        float delta = distance / chart.barWidth;
        chart.setNormScrollValue(chart.scrollPosition + delta);
        chart.invalidate();
    }

    // スクロール位置を 0 から最後の棒が右端に来る位置までに収める
    private void setNormScrollValue(float value) {
        // The lower clamp runs first, so a negative upper bound (0 bars) wins.
        if (value < 0.0F) {
            value = 0.0F;
        }
        float max = (float) this.dataSet.count() - this.visibleCount;
        this.scrollPosition = max < value ? max : value;
    }

    // ラベルと余白を除いたグラフ描画領域を計算
    public final void layoutPlot() {
        // Needs the content bounds, labelWidth, xAxisSpace and npleft already set. With
        // contentWidth 400, labelWidth 30 and labelGap 12, plotWidth is 358.
        this.plotWidth = this.contentWidth - this.labelWidth - this.labelGap;
        this.plotHeight = this.contentHeight - this.valueTextHeight - this.xAxisSpace - this.npleft;
        this.plotLeft = this.contentLeft + this.labelWidth + this.labelGap;
        this.plotTop = this.contentTop + this.xAxisSpace;
        this.plotRight = this.plotLeft + this.plotWidth;
        this.plotBottom = this.plotTop + this.plotHeight;
    }

    public final float getScrollValue() {
        return this.scrollPosition;
    }

    public final void setScrollValue(float value) {
        // Unlike scrollBy, this also refreshes the visible min and max, so the y-axis rescales to
        // the new window.
        this.setNormScrollValue(value);
        int firstIndex = (int) this.scrollPosition;
        int barCount = this.visibleCount + 1;
        this.minVisible = this.minInRange(firstIndex, barCount);
        this.maxVisible = this.maxInRange(firstIndex, barCount);
        this.invalidate();
    }

    public final int getSelectedBarIndex() {
        return this.selectedIndex;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // labelWidth is not measured again here; only the content bounds, the plot and barWidth
        // follow the new size.
        float paddingLeft = this.getPaddingLeft();
        float paddingRight = this.getPaddingRight();
        float paddingTop = this.getPaddingTop();
        float paddingBottom = this.getPaddingBottom();
        this.contentWidth = (float)w - paddingRight - paddingLeft;
        this.contentHeight = (float)h - paddingTop - paddingBottom;
        this.contentLeft = paddingLeft;
        this.contentTop = paddingTop;
        this.contentRight = paddingLeft + this.contentWidth;
        this.contentBottom = paddingTop + this.contentHeight;
        this.layoutPlot();
        this.barWidth = this.plotWidth / (float)this.visibleCount;
    }

    /**
     * Every touch goes to the detector, and its onDown returns true, so the rest of the gesture is
     * delivered.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouchEvent(@NotNull MotionEvent event) {
        return this.gestureDetector.onTouchEvent(event);
    }

    public final void setYAxis(@NotNull YAxis yAxis) {
        // No redraw is requested; the axis takes effect on the next draw.
        this.yAxis = yAxis;
    }

    public final void setYValueFormatter(@NotNull ValueFormatter formatter) {
        this.yValueFormatter = formatter;
        this.invalidate();
    }

    public final void setYValueFormatPattern(@Nullable String pattern) {
        this.yValueFormatter = new PatternValueFormatter(pattern);
        // A new pattern can change how wide the labels are, so the horizontal plot layout and
        // barWidth are rebuilt; the vertical layout stays as it was.
        float width = this.measureLabelWidth();
        this.labelWidth = width;
        this.plotWidth = this.contentWidth - width - this.labelGap;
        this.plotLeft = this.contentLeft + width + this.labelGap;
        this.plotRight = this.plotLeft + this.plotWidth;
        this.barWidth = this.plotWidth / (float)this.visibleCount;
        this.invalidate();
    }

    public final void setBarValueFormatter(@NotNull ValueFormatter formatter) {
        this.barValueFormatter = formatter;
        this.invalidate();
    }

    public final void setBarValueFormatPattern(@Nullable String pattern) {
        this.barValueFormatter = new PatternValueFormatter(pattern);
        this.invalidate();
    }

    /**
     * One bar: value gives its height (the sign picks above or below 0), and label is drawn under
     * the x-axis.
     */
    public static final class Bar {
        public final float value;
        @NotNull
        public final String label;

        public Bar(float value, @NotNull String label) {
            this.value = value;
            this.label = label;
        }
    }

    public static final class DataSet {
        @NotNull
        public final ArrayList bars;
        public float max;
        public float min;
        public final float barSpacing;

        public final int count() {
            return this.bars.size();
        }

        public DataSet() {
            this.bars = new ArrayList();
            // max and min start at opposite extremes, so any real value replaces them. barSpacing
            // is the share of each slot left empty, split equally between the two sides.
            this.max = -Float.MAX_VALUE;
            this.min = Float.MAX_VALUE;
            this.barSpacing = 0.3F;
        }
    }

    /**
     * Takes no argument; selectedIndex is updated before the call, so getSelectedBarIndex returns
     * the new bar.
     */
    public interface OnBarSelectListener {
        void onBarSelected();
    }

    public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        /**
         * Stops a running fling so a touch holds the chart still; returning true lets
         * GestureDetector deliver the rest of the gesture.
         */
        @Override
        public final boolean onDown(@NotNull MotionEvent e) {
            if (!BarChart.this.scroller.isFinished()) {
                BarChart.this.scroller.forceFinished(true);
            }

            return true;
        }

        @Override
        public final boolean onFling(@NotNull MotionEvent e1, @NotNull MotionEvent e2, float velocityX, float velocityY) {
            // Scroller works in integer pixels, so the position and limit are scaled by barWidth
            // (position 3 with barWidth 80 starts at 240). The velocity is negated so a rightward
            // fling moves to earlier bars, and halved, so the fling travels less than the raw
            // velocity would.
            float startX = BarChart.this.scrollPosition * BarChart.this.barWidth;
            float maxX = BarChart.this.maxScrollPosition * BarChart.this.barWidth;
            BarChart.this.scroller.fling((int) startX, 0, (int) -velocityX / 2, 0, 0, (int) maxX, Integer.MIN_VALUE, Integer.MAX_VALUE);
            int duration = BarChart.this.scroller.getDuration();
            BarChart.this.flingAnimator.setDuration(duration);
            BarChart.this.flingAnimator.start();
            return true;
        }

        @Override
        public final boolean onScroll(@NotNull MotionEvent e1, @NotNull MotionEvent e2, float distanceX, float distanceY) {
            // The removal and re-post mean scrollRunnable fires only once, 100 ms after the last
            // drag step.
            BarChart.scrollBy(BarChart.this, distanceX);
            BarChart.this.removeCallbacks(BarChart.this.scrollRunnable);
            BarChart.this.postDelayed(BarChart.this.scrollRunnable, 100L);
            return true;
        }

        @Override
        public final boolean onSingleTapConfirmed(@NotNull MotionEvent e) {
            // Taps are consumed even when highlighting is off, so no selection happens then.
            if (!BarChart.this.highlightEnabled) {
                return true;
            }

            float x = e.getX();
            float y = e.getY();
            // タップ位置を棒のインデックスに換算
            float position = (x - (BarChart.this.plotLeft - BarChart.this.scrollPosition * BarChart.this.barWidth)) / BarChart.this.barWidth;
            // Recomputes the same scale and zero line that onDraw uses, so the tap is mapped just
            // as the bars were drawn.
            BarChart.this.yAxis.setRange(BarChart.this.minVisible, BarChart.this.maxVisible);
            float plotH = BarChart.this.plotHeight;
            float yHeight = BarChart.this.yAxis.getHeight();
            float scale;
            if (!(yHeight == 0.0F)) {
                scale = plotH / yHeight;
            } else {
                scale = 1.0F;
            }

            // タップ位置を値に換算
            float startY = BarChart.this.plotTop + BarChart.this.yAxis.getTopValue() * scale;
            // Inverse of y = startY - v * scale; taps below the zero line give negative values and
            // never select.
            float value = -(y - startY) / scale;
            // Rounding down keeps a tap left of the plot, between -1 and 0, off bar 0.
            int index = (int) Math.floor(position);
            if (index >= 0 && BarChart.this.dataSet.bars.size() > index) {
                // 低い棒でも一定の高さまではタップできるようにする
                float barValue = ((Bar) BarChart.this.dataSet.bars.get(index)).value;
                // 48 dp in pixels, capped at the plot height and turned into value units: with
                // density 2, plotHeight 300 and scale 3 it is min(96, 300) / 3 = 32, so a bar of
                // value 10 can be tapped up to 32.
                float minHeight = Math.min(48 * BarChart.this.getContext().getResources().getDisplayMetrics().density, BarChart.this.plotHeight) / scale;
                float hitHeight = Math.max(barValue, minHeight);
                if (0.0F <= value && value <= hitHeight) {
                    BarChart chart = BarChart.this;
                    chart.selectedIndex = 0 <= index && index < chart.dataSet.count() ? index : -1;
                    chart.invalidate();
                    // Listeners run after selectedIndex is stored and a redraw is requested, in
                    // the order they sit in the list.
                    for (OnBarSelectListener selectListener : (ArrayList<OnBarSelectListener>) chart.selectionListeners) {
                        selectListener.onBarSelected();
                    }
                }
            }

            return true;
        }
    }
}
