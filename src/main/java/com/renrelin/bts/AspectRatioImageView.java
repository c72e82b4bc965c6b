/*
 * Sizes an image view from its drawable's intrinsic proportions while it is measured. The
 * constructor reads the adjust bit flags, an ancestor id and two ratios from XML once. onMeasure
 * takes the available content size from the measure specs and may cap it by a scaled size of the
 * nearest matching ancestor. It then replaces one or both specs with EXACTLY sizes derived from
 * the drawable. When there is no drawable, no usable intrinsic size or no adjust flag, it falls
 * back to the ImageView default.
 */
package com.renrelin.bts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView subclass that adjusts its width or height to maintain a specified aspect ratio.
 *
 * 根据图像比例重新设置View的大小
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Bit 0x1 of the adjust attribute; a value of 3 also sets the 0x2 bit, and then both
     * dimensions come from one uniform scale.
     */
    private final boolean adjustHeight;//是否根据单位横坐标的比例计算View的高度
    private final boolean adjustWidth;//是否根据单位纵坐标的比例计算View的宽度
    private final int ancestorId;//获得当前view容器view的id
    /**
     * Both ratios default to 1.0, and when both stay 1.0 the ancestor is ignored even if
     * ancestorId is set.
     */
    private final double widthRatio;//横纵坐标最大比例
    private final double heightRatio;
    //xml元素的属性信息
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    //初始化典型属性
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        //取得样式attrs的属性集合,指定0表示不应用任何样式
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        //基数二：1+2+4+8..., anum&bnum==0 这是检测多项用|组合了的integer xml属性
        //adjustHeight的值 是否根据比例调整高度
        adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
        //adjustWidth的值 是否根据比例调整宽度
        adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
        //大小依据的容器view id
        ancestorId = ta.getResourceId(R.styleable.AspectRatioImageView_ancestorId, -1);
        //横纵坐标最大比例
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every attribute has been copied into the final fields above, so the TypedArray can be
        // recycled here.
        ta.recycle();
    }
    //测量View，重新设置宽高
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);//显示大小
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);//显示大小
        int paddingWidth = getPaddingLeft() + getPaddingRight();//内边界的宽度
        int paddingHeight = getPaddingTop() + getPaddingBottom();//内边界的高度
        // This is the content box without padding; it goes negative when the padding exceeds the
        // size in the spec.
        double newWidth = widthSize - paddingWidth;//新宽度
        double newHeight = heightSize - paddingHeight;//新高度
        //有依据的容器view id，且横纵坐标最大比例!=1
        if (ancestorId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            //取得具有指定id的view容器
            for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
                // The loop condition makes this cast hold, and the walk ends at the first parent
                // that is not a View.
                View v = (View)p;
                // Only the nearest ancestor with ancestorId is used. The loop stops at the first
                // match even if that ancestor has no layout params.
                if (v.getId() == ancestorId) {
                    ViewGroup.LayoutParams parentLP = v.getLayoutParams();
                    if (parentLP != null) {
                        double parentW = -1, parentH = -1;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. Example: layout width 600, widthRatio 0.5 and padding 20 give
                        // parentW = 280.
                        if (parentLP.width > 0) //新宽度
                            parentW = parentLP.width * widthRatio - paddingWidth;
                        else
                            parentW = v.getMeasuredWidth() * widthRatio - paddingWidth;
                        if (parentLP.height > 0)//新高度
                            parentH = parentLP.height * heightRatio - paddingHeight;
                        else
                            parentH = v.getMeasuredHeight() * heightRatio - paddingHeight;
                        // The ancestor can only shrink the box, and a non-positive parent size
                        // leaves it as it is; newWidth 400 with parentW 280 becomes 280.
                        if (parentH > 0 && newHeight > parentH)//更新新宽高
                            newHeight = parentH;
                        if (parentW > 0 && newWidth > parentW)
                            newWidth = parentW;
                    }
                    break;
                }
            }
        }
        Drawable d = getDrawable();//取得资源对象ImageView设置的image
        //没有显示，直接赋值
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            if (adjustHeight && adjustWidth) {//既要调整高度又要调整宽度
                double dWidth = d.getIntrinsicWidth();    //取得图片的固有宽度
                double dHeight = d.getIntrinsicHeight();  //取得图片的固有高度
                if (dWidth > 0 && dHeight > 0) {
                    //确定缩放比例ratio，短的一边满着上面一个区域的基线
                    double ratio = Math.min(Math.abs(newWidth / dWidth), Math.abs(newHeight / dHeight));
                    // The smaller factor fits the image inside the box: a 300x400 box and a
                    // 200x100 image give min(1.5, 4) = 1.5, so w = 300 and h = 150; the +0.5
                    // rounds to the nearest pixel.
                    int w = (int)(dWidth * ratio + 0.5);//计算正确的宽度
                    int h = (int)(dHeight * ratio + 0.5);//计算正确的高度
                    // Padding is added back because the specs cover the whole view, and EXACTLY
                    // forces these sizes.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h + paddingHeight, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (adjustHeight) {//仅仅调整高度
                double dWidth = d.getIntrinsicWidth();
                if (dWidth > 0) {
                    // Example: content width 300 and a 200x100 image give 300 * 100 / 200 + 0.5,
                    // cast to 150; the width spec is passed through unchanged.
                    int h = (int)(newWidth * d.getIntrinsicHeight() / dWidth + 0.5);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h + paddingHeight, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (adjustWidth) {//仅仅调整宽度
                double dHeight = d.getIntrinsicHeight();
                if (dHeight > 0) {
                    int w = (int)(newHeight * d.getIntrinsicWidth() / dHeight + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else {//不用调整高度也不用调整宽度
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
