/*
 * An ImageView that sizes itself to the aspect ratio of its drawable while being measured. The
 * constructor reads a mode bit mask, an ancestor id and two ratios from the view's XML attributes
 * into final fields. onMeasure first finds the content box from the parent's specs, optionally
 * shrinks it to a scaled size of a matching ancestor, then derives one or both dimensions from the
 * drawable's intrinsic size. It hands the results to ImageView's own measuring as EXACTLY specs.
 * With no drawable, no mode bits or no usable intrinsic size, it measures as a plain ImageView.
 */
package com.elrobex.wardamusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /* ==========================================================================================
     * Non-static members
     * ========================================================================================== */

    private final boolean heightFromWidth;
    /**
     * Set from bit 1 and bit 2 of autoMeasure. When both are set, the image is fitted inside both
     * available dimensions instead of one being derived from the other.
     */
    private final boolean widthFromHeight;
    /**
     * Resource id of an ancestor whose size bounds this view, or -1 for none.
     */
    private final int relatedViewId;
    /**
     * Multipliers applied to the related ancestor's width and height; each defaults to 1.0.
     */
    private final double widthRatio, heightRatio;


    /* ==========================================================================================
     * Constructors and initialisers
     * ========================================================================================== */

    public AspectRatioImageView( Context context, AttributeSet attrs )
    {
        this( context, attrs, 0 );
    }

    public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );

        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 );

        // Bit mask: 1 derives height from width, 2 derives width from height, 3 fits both. The
        // default 0 disables all fitting.
        int autoMeasureMode = a.getInt( R.styleable.AspectRatioImageView_autoMeasure, 0 );

        heightFromWidth = ( autoMeasureMode & 1 ) == 1;
        widthFromHeight = ( autoMeasureMode & 2 ) == 2;

        relatedViewId = a.getResourceId( R.styleable.AspectRatioImageView_relatedViewId, -1 );
        widthRatio = a.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1.0f );
        heightRatio = a.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1.0f );

        // Recycling is safe here because every field has already been read; the final fields can
        // only be assigned in the constructor.
        a.recycle();
    }


    /* ==========================================================================================
     * Members of 'android.view.View' that are inherited or overridden
     * ========================================================================================== */

    /**
     * void onMeasure( int sizeWidth, int sizeHeight )<br /><br />
     * <p/>
     * Fits the view's dimensions to the aspect ratio of the view's drawable. The dimensions
     * are either limited by the space offered by the parent or by the size of the related ancestor
     * view, scaled by widthRatio and heightRatio.<br /><br />
     *
     * Width and Height can be computed from the corresponding other dimension or fitted together.<br /><br />
     *
     * @param sizeWidth  horizontal measure spec imposed by the parent
     * @param sizeHeight vertical measure spec imposed by the parent
     */
    @Override
    protected void onMeasure( int sizeWidth, int sizeHeight )
    {
        /* --------------------------------------------------------------------
         * 1. Set up local vars
         * -------------------------------------------------------------------- */
        int horizontalPadding;
        int verticalPadding;
        double intrinsicWidth;
        double intrinsicHeight;
        double ratio;


        /* --------------------------------------------------------------------
         * 2. Compute the maximum width/height for this view's size
         * -------------------------------------------------------------------- */
        horizontalPadding = getPaddingLeft() + getPaddingRight();
        verticalPadding = getPaddingTop() + getPaddingBottom();

        // Only the spec sizes are used, never the spec modes, so an UNSPECIFIED spec's size is
        // taken as it is.
        double width = MeasureSpec.getSize( sizeWidth ) - horizontalPadding;
        double height = MeasureSpec.getSize( sizeHeight ) - verticalPadding;

        if ( relatedViewId != -1 )
        {
            // The ancestor search is skipped when both ratios are 1.0, so a relatedViewId with
            // default ratios has no effect.
            if ( widthRatio != 1.0 || heightRatio != 1.0 )
            {
                ViewParent aParent = getParent();

                // The walk ends at the root, whose parent is not a View
                while ( aParent instanceof View )
                {
                    View aView = ( View ) aParent;

                    // The nearest ancestor with a matching id wins, and the break ends the walk
                    // there.
                    if ( relatedViewId == aView.getId() )
                    {
                        ViewGroup.LayoutParams lp = aView.getLayoutParams();

                        if ( lp != null )
                        {
                            double newSize;

                            // Only a positive layout width is a pixel size; MATCH_PARENT and
                            // WRAP_CONTENT are negative, so the ancestor's last measured width is
                            // used instead. Example: lp.width 400, widthRatio 0.5 and padding 20
                            // give newSize 180, so an available width of 300 becomes 180.
                            newSize = lp.width > 0 ? lp.width : aView.getMeasuredWidth();
                            newSize *= widthRatio;

                            newSize -= horizontalPadding;

                            // The ancestor can only shrink the available size, never grow it, and
                            // a non-positive result is ignored.
                            if ( newSize > 0 && width > newSize )
                            {
                                width = newSize;
                            }

                            newSize = lp.height > 0 ? lp.height : aView.getMeasuredHeight();
                            newSize *= heightRatio;

                            newSize -= verticalPadding;

                            if ( newSize > 0 && height > newSize )
                            {
                                height = newSize;
                            }
                        }
                        break;
                    }

                    aParent = aView.getParent();
                }//while (aParent instanceof View)
            }
        }

        /* --------------------------------------------------------------------
         * 3. Perform calculations to fit the view to the image size
         * -------------------------------------------------------------------- */
        Drawable drawable = getDrawable();

        if ( drawable != null )
        {
            if ( heightFromWidth && widthFromHeight )
            {
                intrinsicWidth = drawable.getIntrinsicWidth();
                intrinsicHeight = drawable.getIntrinsicHeight();

                if ( intrinsicWidth > 0 && intrinsicHeight > 0 )
                {
                    // Taking the smaller scale keeps the whole image inside both bounds. Example:
                    // content 300x300 and drawable 200x100 give min(1.5, 3.0) = 1.5, so the result
                    // is 300x150 plus padding.
                    ratio = Math.min(
                                       Math.abs( width / intrinsicWidth ),
                                       Math.abs( height / intrinsicHeight )
                             );

                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because an EXACTLY spec covers the whole view.
                    super.onMeasure( MeasureSpec.makeMeasureSpec( ( int ) ( intrinsicWidth * ratio + 0.5 ) + horizontalPadding, MeasureSpec.EXACTLY ),
                                     MeasureSpec.makeMeasureSpec( ( int ) ( intrinsicHeight * ratio + 0.5 ) + verticalPadding, MeasureSpec.EXACTLY ) );
                }
                else
                {
                    super.onMeasure( sizeWidth, sizeHeight );
                }
            }
            else if ( heightFromWidth )
            {
                intrinsicWidth = drawable.getIntrinsicWidth();

                if ( intrinsicWidth > 0 )
                {
                    // Example: width 300 and drawable 200x100 give a height of 150. The width spec
                    // is passed on unchanged.
                    double fittedHeight = drawable.getIntrinsicHeight() * width / intrinsicWidth;

                    super.onMeasure( sizeWidth,
                                     MeasureSpec.makeMeasureSpec( ( int ) ( fittedHeight + 0.5 ) + verticalPadding, MeasureSpec.EXACTLY ) );
                }
                else
                {
                    super.onMeasure( sizeWidth, sizeHeight );
                }
            }
            else if ( widthFromHeight )
            {
                intrinsicHeight = drawable.getIntrinsicHeight();

                if ( intrinsicHeight > 0 )
                {
                    // Mirrors the height-from-width case. Example: height 150 and drawable 200x100
                    // give a width of 300.
                    double fittedWidth = drawable.getIntrinsicWidth() * height / intrinsicHeight;

                    super.onMeasure( MeasureSpec.makeMeasureSpec( ( int ) ( fittedWidth + 0.5 ) + horizontalPadding, MeasureSpec.EXACTLY ),
                                     sizeHeight );
                }
                else
                {
                    super.onMeasure( sizeWidth, sizeHeight );
                }
            }
            else
            {
                super.onMeasure( sizeWidth, sizeHeight );
            }
        }
        else
        {
            // Without a drawable there is no aspect ratio to fit.
            super.onMeasure( sizeWidth, sizeHeight );
        }
    }//onMeasure
}
