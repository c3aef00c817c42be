/*
 * Sizes an ImageView from its drawable's intrinsic proportions during measurement. The constructor
 * reads a bitmask mode, two ratios and an optional ancestor id from XML attributes. onMeasure
 * takes the space offered by the measure specs minus padding, may shrink it to a fraction of the
 * named ancestor's size, then fixes the width, the height or both so the drawable keeps its shape.
 * With no drawable, non-positive intrinsic dimensions or neither mode bit set, it falls back to
 * the standard ImageView measurement.
 */
package cum.hipHopMusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Bit 1 of compareMode; when set, the height is derived from the available width.
     */
    private final boolean useWidthRatio;
    /**
     * Bit 2 of compareMode; when set, the width is derived from the available height. With both
     * bits set (mode 3), the drawable is fitted inside both limits.
     */
    private final boolean useHeightRatio;
    /**
     * Fraction of the ancestor's width that caps the available width. When both ratios keep their
     * default of 1.0, the ancestor lookup is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final int relativeToId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // Mode 3 sets both flags (3&1 == 1 and 3&2 == 2). Mode 0, the default, sets neither, so
        // measuring falls back to ImageView.
        useWidthRatio = 1 == (1&a.getInt(R.styleable.AspectRatioImageView_compareMode, 0));
        useHeightRatio = 2 == (2&a.getInt(R.styleable.AspectRatioImageView_compareMode, 0));
        // NO_ID means no ancestor cap.
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeToId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The typed array is recycled only after every attribute has been read from it.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();

        // The spec size is used whatever the spec's mode, so it counts as the available space even
        // for an UNSPECIFIED spec.
        double maxWidth = widthSize - paddingHorizontal;
        double maxHeight = heightSize - paddingVertical;

        // The ancestor is searched only when an id was given and at least one ratio differs from
        // 1.0.
        if ((relativeToId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            //check if we should scale our maxWidth/maxHeight down

            @SuppressWarnings("RedundantCast")
            View parent = (View) getParent();
            // Walks up the ancestors, and the first one whose id matches ends the search.
            while (parent != null) {
                if (parent.getId() == relativeToId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed size and is preferred. MATCH_PARENT
                        // and WRAP_CONTENT are negative, so the ancestor's last measured width is
                        // used instead.
                        double parentWidth = (lp.width > 0) ? lp.width : parent.getMeasuredWidth();
                        // Example: an ancestor 1000 px wide, widthRatio 0.5 and 20 px of padding
                        // give 480 px.
                        double globalWidth = (parentWidth * widthRatio) - paddingHorizontal;

                        double parentHeight = (lp.height > 0) ? lp.height : parent.getMeasuredHeight();
                        double globalHeight = (parentHeight * heightRatio) - paddingVertical;

                        // The cap can only shrink the space. A non-positive result, such as when
                        // the ancestor has not been measured yet, is ignored.
                        if ((globalWidth > 0.0) && (maxWidth > globalWidth)) maxWidth = globalWidth;
                        if ((globalHeight > 0.0) && (maxHeight > globalHeight)) maxHeight = globalHeight;
                    }
                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (useWidthRatio && useHeightRatio) {
            //scale down to maximum available width/height while maintaining aspect ratio of image
            double dw = d.getIntrinsicWidth();
            double dh = d.getIntrinsicHeight();
            if ((dw <= 0.0) || (dh <= 0.0)) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // The smaller scale factor makes the image fit both limits. Example: 400x300 of space
            // and a 200x100 drawable give min(2.0, 3.0) = 2.0, so the result is 400x200 plus
            // padding.
            double scale = Math.min(Math.abs(maxWidth / dw), Math.abs(maxHeight / dh));

            // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
            int width = (int) ((dw * scale) + 0.5) + paddingHorizontal;
            int height = (int) ((dh * scale) + 0.5) + paddingVertical;
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        else if (useWidthRatio) {
            //scale height to available width
            double dw = d.getIntrinsicWidth();
            if (dw <= 0.0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            double dh = d.getIntrinsicHeight();
            // Example: maxWidth 300 and a 600x400 drawable give 300*400/600 = 200 plus vertical
            // padding. The width spec is passed on unchanged.
            int height = paddingVertical + (int) (((maxWidth * dh) / dw) + 0.5);
            super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        else if (useHeightRatio) {
            //scale width to available height
            double dh = d.getIntrinsicHeight();
            if (dh <= 0.0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            double dw = d.getIntrinsicWidth();
            // Mirror case: maxHeight 200 and a 600x400 drawable give 200*600/400 = 300 plus
            // horizontal padding. The height spec is passed on unchanged.
            int width = paddingHorizontal + (int) (((maxHeight * dw) / dh) + 0.5);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
