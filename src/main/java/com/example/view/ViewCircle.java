package com.example.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 倒计时圆圈: 画一个圆，中间显示 setValue 给出的文字
 */
public class ViewCircle extends View {

    private String strValue = "";
    private final Paint pCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        pCircle.setColor(Color.rgb(255, 140, 0));
        pText.setColor(Color.WHITE);
        pText.setTextAlign(Paint.Align.CENTER);
    }

    public void setValue(String strValue) {
        this.strValue = strValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float fRadius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, fRadius, pCircle);
        pText.setTextSize(fRadius / 2);
        canvas.drawText(strValue, getWidth() / 2f, getHeight() / 2f + fRadius / 6, pText);
    }
}
