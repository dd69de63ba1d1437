package com.mivania.residemenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * A side menu that sits under the activity's content: attachToActivity moves the content into it,
 * and opening the menu shrinks the content aside to uncover the menu list of one direction
 * (0 left, 1 right). The activity hands it every touch through dispatchTouchEvent.
 */
public class ResideMenu extends FrameLayout {
    /**
     * Directions are indexes into the two-element arrays below: 0 is the left menu, 1 the right
     * one. Any other value throws.
     */
    private static final int DIRECTION_LEFT = 0;

    // Touch states of one gesture.
    private static final int TOUCH_PENDING = 0;
    private static final int TOUCH_PASS = 1;
    private static final int TOUCH_SWIPE = 2;
    private static final int TOUCH_ON_CONTENT = 3;

    public interface OnMenuListener {
        void openMenu();

        void closeMenu();
    }

    private ImageView m_ivBackground;
    private ImageView m_ivShadow;
    private ScrollView[] m_svMenu = new ScrollView[2];
    private LinearLayout[] m_layoutMenu = new LinearLayout[2];
    private View m_viewActivity;
    private boolean[] m_swipeEnabled = {true, true};
    private ArrayList<View> m_ignoredViews = new ArrayList<View>();
    private OnMenuListener m_menuListener;
    private float m_scaleValue = 0.5f;
    private boolean m_use3D;
    private boolean m_shadowVisible = true;
    private boolean m_isOpened;
    private int m_openedDirection;

    private int m_touchSlop;
    private int m_touchState;
    private int m_swipeDirection;
    private float m_downX;
    private float m_downY;

    public ResideMenu(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.residemenu_custom, this);
        this.m_ivBackground = (ImageView) findViewById(R.id.iv_background);
        this.m_ivShadow = (ImageView) findViewById(R.id.iv_shadow);
        ViewGroup holder = (ViewGroup) findViewById(R.id.sv_menu_holder);
        inflater.inflate(R.layout.residemenu_custom_left_scrollview, holder);
        inflater.inflate(R.layout.residemenu_custom_right_scrollview, holder);
        this.m_svMenu[0] = (ScrollView) holder.findViewById(R.id.sv_left_menu);
        this.m_svMenu[1] = (ScrollView) holder.findViewById(R.id.sv_right_menu);
        this.m_layoutMenu[0] = (LinearLayout) holder.findViewById(R.id.layout_left_menu);
        this.m_layoutMenu[1] = (LinearLayout) holder.findViewById(R.id.layout_right_menu);
        this.m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The menu starts closed with both lists and the shadow hidden.
        showMenuViews(false);
    }

    /**
     * Takes the window's content out of the decor view, keeps it as the top child here and puts
     * the menu in its place, so touches reach the menu in window coordinates.
     */
    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Child 0 of the decor view is the window's content.
        this.m_viewActivity = decor.getChildAt(0);
        decor.removeView(this.m_viewActivity);
        // Added after the inflated menu layout, so the content is drawn above the background and
        // the menu lists.
        addView(this.m_viewActivity);
        // Index 0 puts the menu where the content was.
        decor.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBackground(int imageResource) {
        this.m_ivBackground.setImageResource(imageResource);
    }

    public void setShadowVisible(boolean isVisible) {
        this.m_shadowVisible = isVisible;
        // Reapplied at once, so a change shows while the menu is open.
        showMenuViews(this.m_isOpened);
    }

    public void setUse3D(boolean use3D) {
        this.m_use3D = use3D;
    }

    public void setScaleValue(float scaleValue) {
        this.m_scaleValue = scaleValue;
    }

    public void setMenuListener(OnMenuListener menuListener) {
        this.m_menuListener = menuListener;
    }

    public void addMenuItem(ResideMenuItem menuItem, int direction) {
        this.m_layoutMenu[direction].addView(menuItem);
    }

    public void removeMenuItem(ResideMenuItem menuItem, int direction) {
        this.m_layoutMenu[direction].removeView(menuItem);
    }

    public void setSwipeDirectionDisable(int direction) {
        this.m_swipeEnabled[direction] = false;
    }

    public void setSwipeDirectionEnable(int direction) {
        this.m_swipeEnabled[direction] = true;
    }

    public void clearIgnoredViewList() {
        this.m_ignoredViews.clear();
    }

    public boolean isOpened() {
        return this.m_isOpened;
    }

    /**
     * Shrinks the content to the scale value and moves it aside, away from the menu of the
     * direction.
     */
    public void openMenu(int direction) {
        if (this.m_isOpened)
            return;
        this.m_isOpened = true;
        // Must be set before showMenuViews, which reads it to choose the list to show.
        this.m_openedDirection = direction;
        showMenuViews(true);

        int width = getWidth();
        float sign = direction == DIRECTION_LEFT ? 1 : -1;
        View[] views = {this.m_viewActivity, this.m_ivShadow};
        for (View view : views) {
            // With width 1000 and scale 0.5, opening the left menu shrinks the content towards x =
            // 0 (0..500) and shifts it by 600 to 600..1100. This leaves the left part uncovered.
            view.setPivotX(direction == DIRECTION_LEFT ? 0 : width);
            view.setPivotY(getHeight() / 2f);
            view.setScaleX(this.m_scaleValue);
            view.setScaleY(this.m_scaleValue);
            view.setTranslationX(sign * width * 0.6f);
            // In 3D the content is also tilted 10 degrees about the vertical axis, away from the
            // menu.
            view.setRotationY(this.m_use3D ? -sign * 10 : 0);
        }

        if (this.m_menuListener != null)
            this.m_menuListener.openMenu();
    }

    public void closeMenu() {
        if (!this.m_isOpened)
            return;
        // m_openedDirection is kept; showMenuViews hides both lists whatever it is.
        this.m_isOpened = false;

        View[] views = {this.m_viewActivity, this.m_ivShadow};
        for (View view : views) {
            view.setScaleX(1);
            view.setScaleY(1);
            view.setTranslationX(0);
            view.setRotationY(0);
        }
        showMenuViews(false);

        if (this.m_menuListener != null)
            this.m_menuListener.closeMenu();
    }

    /**
     * Menu views are hidden while closed, so touches that the content leaves unhandled don't fall
     * through to the menu items under it.
     */
    private void showMenuViews(boolean opened) {
        this.m_svMenu[0].setVisibility(opened && this.m_openedDirection == 0 ? VISIBLE : GONE);
        this.m_svMenu[1].setVisibility(opened && this.m_openedDirection == 1 ? VISIBLE : GONE);
        this.m_ivShadow.setVisibility(opened && this.m_shadowVisible ? VISIBLE : GONE);
    }

    private boolean isOnView(View view, MotionEvent ev) {
        Rect rect = new Rect();
        // The hit rect includes scale and translation, so it covers the shrunk content as drawn.
        view.getHitRect(rect);
        return rect.contains((int) ev.getX(), (int) ev.getY());
    }

    private boolean isInIgnoredView(MotionEvent ev) {
        for (View view : this.m_ignoredViews) {
            Rect rect = new Rect();
            // Ignored views may sit deep in the hierarchy, so they are compared in screen
            // coordinates.
            view.getGlobalVisibleRect(rect);
            if (rect.contains((int) ev.getRawX(), (int) ev.getRawY()))
                return true;
        }
        return false;
    }

    /**
     * A horizontal swipe opens the menu of an enabled direction, or closes the opened one; a
     * touch that starts on the shrunk content closes the menu when it ends. Other touches go to
     * the views below; once a swipe is recognised they get a cancel.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.m_downX = ev.getX();
                this.m_downY = ev.getY();
                // A touch that starts on the shrunk content is kept from its children for the
                // whole gesture.
                if (this.m_isOpened && isOnView(this.m_viewActivity, ev))
                    this.m_touchState = TOUCH_ON_CONTENT;
                else if (isInIgnoredView(ev))
                    this.m_touchState = TOUCH_PASS;
                else
                    this.m_touchState = TOUCH_PENDING;
                break;

            case MotionEvent.ACTION_MOVE:
                if (this.m_touchState != TOUCH_PENDING)
                    break;
                float dx = ev.getX() - this.m_downX;
                float dy = ev.getY() - this.m_downY;
                // Vertical movement past the slop, at least as large as the horizontal one, hands
                // the rest of the gesture to the children, e.g. for scrolling.
                if (Math.abs(dy) > this.m_touchSlop && Math.abs(dy) >= Math.abs(dx)) {
                    this.m_touchState = TOUCH_PASS;
                } else if (Math.abs(dx) > this.m_touchSlop) {
                    // A swipe to the right uncovers the left menu (0), to the left the right one.
                    this.m_swipeDirection = dx > 0 ? 0 : 1;
                    // While open, only a swipe towards the content's far side (a closing swipe)
                    // counts. While closed, the swipe must be enabled for its direction.
                    boolean swipe = this.m_isOpened ? this.m_swipeDirection != this.m_openedDirection
                            : this.m_swipeEnabled[this.m_swipeDirection];
                    this.m_touchState = swipe ? TOUCH_SWIPE : TOUCH_PASS;
                    if (swipe) {
                        // The children have seen DOWN and perhaps some MOVEs, so a CANCEL ends
                        // their gesture. Copying leaves ev untouched.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Opening and closing happen only on UP, not while moving.
                if (this.m_touchState == TOUCH_ON_CONTENT
                        || (this.m_touchState == TOUCH_SWIPE && this.m_isOpened)) {
                    closeMenu();
                    return true;
                }
                if (this.m_touchState == TOUCH_SWIPE) {
                    openMenu(this.m_swipeDirection);
                    return true;
                }
                break;
        }

        // Once the gesture is claimed, none of its later events reach the children. The next DOWN
        // resets the state.
        if (this.m_touchState == TOUCH_ON_CONTENT || this.m_touchState == TOUCH_SWIPE)
            return true;
        return super.dispatchTouchEvent(ev);
    }
}
