/*
 * Builds a full-screen overlay on top of an Activity's content: a FrameLayout holding a centred
 * loading animation, a header bar with a title, a capsule button group, and later a
 * caller-supplied surface view placed beneath them. The constructor creates and wires every child
 * view and touch handler. show() adds the container through addContentView and recomputes the
 * insets. attachSurface() then inserts the surface at the bottom of the z order, and
 * dismissLoading() or a 5-second delayed post removes the animation. statusBarTop and
 * headerTransparent are shared by updateInsets, updateSurfaceTopMargin and attachSurface to size
 * the header and offset the surface, and the shown flag gates show, attachSurface, detachForReuse
 * and dismiss.
 */
package com.quatavio.modules.upgrade

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.quatavio.R

import io.sentry.android.core.SentryLogcatAdapter

import anim.AnimatedRawDrawable

/**
 * 小游戏 Bundle 模式的覆盖层容器。
 *
 * 将 Loading 动画、头部栏（仿微信小游戏）、微信样式胶囊导航和 Surface 组合
 * 在一个 FrameLayout 内，统一管理可见性、z 序和状态栏适配。
 *
 * Surface 水平撑满容器，垂直紧贴头部栏下方。
 *
 * Header 支持的配置参数：
 * - title → 头部栏标题
 * - backgroundColor → 头部栏背景色（浅色背景自动切深色文字）
 * - transparent → 透明标题栏（隐藏头部栏，Surface 从容器顶部开始）
 */
class MiniBundleOverlay(
    private val activity: Activity,
    private val onCloseRequested: () -> Unit,
    private val onCloseLongPressed: () -> Unit,
    private val onMoreRequested: () -> Unit
) {
    companion object {
        private val TAG = MiniBundleOverlay::class.simpleName
        private const val HEADER_HEIGHT = 44  // dp（内容区高度，不含状态栏）
        private const val CAPSULE_ZONE_WIDTH = 105    // dp，右侧胶囊区域宽度（标题居中偏移用）
        /**
         * Hold time on the close area before onCloseLongPressed fires; releasing earlier counts as
         * a plain click.
         */
        private const val LONG_PRESS_CLOSE_MS = 800L
        /**
         * Delay after each attachSurface call before the loading view is removed, even if
         * dismissLoading is never called.
         */
        private const val LOADING_DISMISS_FALLBACK_MS = 5_000L
    }

    private val container: FrameLayout
    private val loadingView: View
    private val closeBtn: View
    private val headerBar: View
    private val titleView: TextView

    /**
     * Replaced on every attachSurface call; set back to null only by dismiss.
     */
    private var surfaceView: View? = null
    /** Surface 的布局参数，用于更新垂直偏移 */
    private var surfaceParams: FrameLayout.LayoutParams? = null
    /**
     * Set by show and cleared by detachForReuse and dismiss; attachSurface refuses to run while it
     * is false.
     */
    private var shown = false

    /** 实际状态栏高度（px），由 WindowInsets 回调更新 */
    private var statusBarTop = 0

    /** 透明标题栏模式（隐藏头部栏，Surface 顶部不留头部栏空间） */
    private var headerTransparent = false

    init {
        container = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Same light grey as the header's default and its colour-parse fallback, so the
            // unpainted area matches the header.
            setBackgroundColor(Color.rgb(245, 245, 245))
        }

        // ── Loading Shell ──
        // 100dp 尺寸，居中显示
        loadingView = ImageView(activity).apply {
            // Truncated rather than rounded, unlike dp(): at density 2.75 this gives 275px.
            val size = (100 * resources.displayMetrics.density).toInt()
            layoutParams = FrameLayout.LayoutParams(size, size).apply {
                gravity = Gravity.CENTER
            }
            // The animation starts at construction, before the overlay is shown.
            val drawable = AnimatedRawDrawable.fromRawResource(resources, R.raw.bundle_loading_mini).apply { start() }
            setImageDrawable(drawable)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        // ── 关闭按钮组（微信样式）──
        // 右对齐 margin=6dp，胶囊 87×32dp 居中，左段(⋯) 49dp 右段(⊙) 50dp 含长按防误触
        closeBtn = FrameLayout(activity).apply {
            // The 99dp width equals the 49dp and 50dp touch areas side by side, with the 87dp
            // capsule centred so 6dp sticks out on each side; topMargin is overwritten by
            // updateInsets.
            layoutParams = FrameLayout.LayoutParams(
                dp(99), dp(44)
            ).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = dp(8)
                marginEnd = dp(6)
            }

            // 胶囊本体（87×32dp，居中）
            val capsule = WeChatCapsuleView(activity)
            addView(capsule, FrameLayout.LayoutParams(
                dp(87), dp(32)
            ).apply { gravity = Gravity.CENTER })

            // 左区域：更多菜单（⋯）49dp
            val moreArea = FrameLayout(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    dp(49), ViewGroup.LayoutParams.MATCH_PARENT
                ).apply { gravity = Gravity.START }
                setOnClickListener { onMoreRequested() }
                // Only mirrors the pressed state onto the capsule; returning false lets the View's
                // own handling still deliver the click to onMoreRequested.
                setOnTouchListener { v, event ->
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> capsule.leftPressed = true
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> capsule.leftPressed = false
                        MotionEvent.ACTION_MOVE -> {
                            // A finger dragged to x = -3 gives inside = false and removes the
                            // highlight; dragging back in restores it.
                            val inside = event.x >= 0 && event.y >= 0
                                && event.x <= v.width && event.y <= v.height
                            if (capsule.leftPressed != inside) capsule.leftPressed = inside
                        }
                    }
                    false
                }
            }
            addView(moreArea)

            // 右区域：关闭(⊙) 50dp，长按 800ms 触发长按关闭回调
            val closeArea = FrameLayout(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    dp(50), ViewGroup.LayoutParams.MATCH_PARENT
                ).apply { gravity = Gravity.END }

                // Per-instance flag shared by the runnable, the click listener and the touch
                // listener below.
                var longPressed = false
                val longPressRunnable = Runnable {
                    longPressed = true
                    onCloseLongPressed()
                }
                setOnClickListener {
                    // A second guard so a click arriving after a long press does not also request
                    // a normal close.
                    if (!longPressed) onCloseRequested()
                }
                setOnTouchListener { _, event ->
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            longPressed = false
                            capsule.rightPressed = true
                            // Unless removed by leaving the area or lifting the finger first, the
                            // runnable runs 800ms after the finger goes down.
                            postDelayed(longPressRunnable, LONG_PRESS_CLOSE_MS)
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val inside = event.x >= 0 && event.y >= 0
                                && event.x <= width && event.y <= height
                            if (capsule.rightPressed != inside) {
                                capsule.rightPressed = inside
                                // Leaving the area cancels the pending long press; moving back in
                                // re-highlights but does not reschedule it.
                                if (!inside) removeCallbacks(longPressRunnable)
                            }
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            capsule.rightPressed = false
                            removeCallbacks(longPressRunnable)
                            if (longPressed) {
                                longPressed = false
                                // Returning true keeps this UP or CANCEL from the View's own touch
                                // handling, so no click is performed after a long press.
                                return@setOnTouchListener true  // 吃掉 ACTION_UP，防止误触发 onClick
                            }
                        }
                    }
                    // False keeps normal press and click processing running for short taps.
                    false
                }
            }
            addView(closeArea)
        }

        // ── 头部栏 ──
        headerBar = FrameLayout(activity).apply {
            // Starts at 44dp; updateInsets later adds the status-bar height.
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(HEADER_HEIGHT)
            )
            setBackgroundColor(Color.rgb(245, 245, 245))
        }

        titleView = TextView(activity).apply {
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.argb(230, 0, 0, 0))
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            // gravity BOTTOM = 内容区底部 → 居中在头部栏"内容区"（不含状态栏）
            // 左右留出胶囊区域：左距 105dp + 右距 105dp = 内容恰好在胶囊之间
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(44)
            ).apply {
                // Bottom-aligned 44dp box lifted by 4dp, so the title sits in the content band
                // below the status bar whatever its height.
                gravity = Gravity.BOTTOM
                bottomMargin = dp(4)
                // With 105dp reserved on each side, a 360dp-wide screen leaves the title 150dp
                // before it is ellipsized.
                marginStart = dp(CAPSULE_ZONE_WIDTH)
                marginEnd = dp(CAPSULE_ZONE_WIDTH)
            }
        }
        (headerBar as ViewGroup).addView(titleView)

        // 添加到容器
        container.addView(loadingView)
        // Insertion order sets z order: loading at the bottom, then header, then the capsule group
        // on top.
        container.addView(headerBar)
        container.addView(closeBtn)

        // 初始化状态栏 insets + 注册实时监听
        updateInsets()
        // The passed insets are returned unchanged; updateInsets reads the decor view's root
        // insets instead of this argument.
        container.setOnApplyWindowInsetsListener { _, insets ->
            updateInsets()
            insets
        }
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(87) = 239.25 + 0.5, which truncates to 239.
     */
    private fun dp(v: Int): Int {
        return (v * activity.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * 更新状态栏 inset 相关的布局（仅胶囊靠顶部），
     * 头部栏高度 = 状态栏 + 内容区 44dp。
     * 标题用 BOTTOM gravity 定位在头部栏"内容区"（不含状态栏）的中心。
     * Surface 垂直位置随头部栏高度变化。
     */
    private fun updateInsets() {
        // A missing window or unattached decor yields null insets, so statusBarTop becomes 0 and
        // the resource fallback below applies.
        val decor = activity.window?.decorView
        statusBarTop = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            decor?.rootWindowInsets
                ?.getInsets(WindowInsets.Type.statusBars())
                ?.top ?: 0
        } else {
            @Suppress("DEPRECATION")
            decor?.rootWindowInsets?.systemWindowInsetTop ?: 0
        }
        // Before attachment rootWindowInsets is null, so the platform status_bar_height dimension
        // is used; if that is also absent, the value stays 0.
        if (statusBarTop <= 0) {
            val resId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resId > 0) statusBarTop = activity.resources.getDimensionPixelSize(resId)
        }

        // 胶囊靠头部栏顶部，相对状态栏底部上移 4dp
        (closeBtn.layoutParams as FrameLayout.LayoutParams).topMargin =
            statusBarTop - dp(4)

        // 头部栏高度 = 状态栏 + 内容区（标题用 BOTTOM 定位到内容区中心）
        (headerBar.layoutParams as FrameLayout.LayoutParams).height =
            statusBarTop + dp(HEADER_HEIGHT)
        // The params were mutated in place, so a relayout must be requested explicitly.
        headerBar.requestLayout()

        // Surface 垂直位置紧贴头部栏下方（水平始终撑满）
        updateSurfaceTopMargin()
    }

    /**
     * 更新 Surface 的垂直偏移。
     * 非 transparentTitle：Surface 紧贴头部栏下方（顶部不被头部栏遮住）。
     * transparentTitle：Surface 从容器顶部开始。
     * Surface 水平始终撑满容器。
     */
    private fun updateSurfaceTopMargin() {
        // Does nothing until attachSurface has created the params.
        val params = surfaceParams ?: return
        // For example, a 96px status bar at density 3 gives 96 + 132 = 228px.
        params.topMargin = if (headerTransparent) 0 else statusBarTop + dp(HEADER_HEIGHT)
        surfaceView?.requestLayout()
    }

    /**
     * 应用头部栏配置。
     *
     * @param title           头部栏标题
     * @param backgroundColor 头部栏背景色 (CSS hex, e.g. "#f5f5f5")
     * @param transparent     是否为透明标题栏（隐藏头部栏）
     */
    fun applyHeaderConfig(title: String, backgroundColor: String, transparent: Boolean) {
        // Stored before branching so a later attachSurface also uses this mode.
        headerTransparent = transparent

        if (transparent) {
            // In transparent mode the title and colour are left as they were.
            headerBar.visibility = View.GONE
        } else {
            headerBar.visibility = View.VISIBLE

            // 解析背景色
            val bgColor = try {
                // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
                // IllegalArgumentException otherwise, which is caught here.
                Color.parseColor(backgroundColor)
            } catch (e: Exception) {
                SentryLogcatAdapter.w(TAG, "applyHeaderConfig: invalid color $backgroundColor, fallback light grey")
                Color.rgb(245, 245, 245)
            }
            headerBar.setBackgroundColor(bgColor)

            // 标题文字
            titleView.text = title

            // 浅色背景 → 黑色文字
            val luminance = Color.red(bgColor) >= 245
                && Color.green(bgColor) >= 245
                && Color.blue(bgColor) >= 245
            // Dark text only when all three channels are at least 245: #f5f5f5 passes, while
            // #f0f0f0 gets white text; alpha is ignored.
            titleView.setTextColor(
                if (luminance) Color.argb(230, 0, 0, 0) else Color.WHITE
            )
        }

        // Surface 垂直位置随 transparent 变化
        updateSurfaceTopMargin()
    }

    /**
     * 将 Surface View 添加到 Overlay 中，替换 Loading Shell。
     * Surface 紧贴头部栏下方（topMargin = statusBarTop + HEADER_HEIGHT），水平始终撑满。
     * 可多次调用，会替换旧 Surface。
     */
    fun attachSurface(view: View): Boolean {
        // show() must run first, otherwise the surface is not added and false is returned.
        if (!shown) {
            SentryLogcatAdapter.w(TAG, "attachSurface: overlay not shown, skip")
            return false
        }

        // 移除旧 Surface
        surfaceView?.let { container.removeView(it) }

        surfaceView = view

        // 紧贴头部栏下方，水平始终撑满
        val p = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
            topMargin = if (headerTransparent) 0 else statusBarTop + dp(HEADER_HEIGHT)
        }
        surfaceParams = p

        // Index 0 places the surface below the loading view, so the animation still covers it
        // until removed.
        container.addView(view, 0, p)
        // 保证 header 和关闭按钮在最上层
        container.bringChildToFront(headerBar)
        // After the two calls the order is surface, loading, header, capsule, keeping the buttons
        // above the header.
        container.bringChildToFront(closeBtn)

        // 兜底：Surface attach 后延迟移除 Loading，防止 dismissLoading 未被调用时永久驻留
        container.postDelayed({
            container.removeView(loadingView)
        }, LOADING_DISMISS_FALLBACK_MS)

        return true
    }

    /**
     * 从父容器中移除（不销毁），Surface View 保留在 overlay 中。
     */
    fun detachForReuse() {
        // Clearing shown lets a later show() re-add the same container with its children, surface
        // included.
        if (!shown) return
        shown = false
        (container.parent as? ViewGroup)?.removeView(container)
    }

    /**
     * 完全销毁覆盖层并从父容器中移除。
     */
    fun dismiss() {
        if (!shown) return
        shown = false
        (container.parent as? ViewGroup)?.removeView(container)
        // Also removes the header and capsule views, which nothing in this class adds back.
        container.removeAllViews()
        surfaceView = null
    }

    /**
     * 结束 Loading Shell：从 Overlay 中移除加载动画。
     */
    fun dismissLoading() {
        // A second call changes nothing, since the view is then no longer a child.
        container.removeView(loadingView)
    }

    /**
     * 将 Overlay 显示到 Activity 上。
     * 已显示时不重复添加，容器全屏覆盖父层。
     */
    fun show() {
        if (shown) return
        shown = true
        // The container's own MATCH_PARENT params are reused; the shown guard avoids adding a view
        // that already has a parent.
        activity.addContentView(
            container,
            container.layoutParams as FrameLayout.LayoutParams
        )
        // 再次初始化 insets（确保 attached 后可获取准确值）
        updateInsets()
    }

    /**
     * 微信样式胶囊导航按钮：
     * - 外观：白色半透明圆角胶囊 + 细边框 + 内部竖线分隔
     * - 左半：⋯ 更多菜单（三个实心点）
     * - 中部分隔线：内部竖线分隔左右两区
     * - 右半：⊙ 关闭（同心圆环 + 实心点）
     * 独立 View 利于 canvas 绘制胶囊外观，触碰区域由父 FrameLayout 处理。
     */
    private class WeChatCapsuleView(context: Context) : View(context) {
        /**
         * Drawing sizes use dpF, which applies density without rounding.
         */
        private val density = context.resources.displayMetrics.density
        private fun dpF(v: Float) = v * density

        // 胶囊背景（白色半透明）
        private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(160, 255, 255, 255)
        }

        // 图标线条 / 实心点
        private val inkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(230, 0, 0, 0)
        }

        // 关闭图标圆环线
        private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(230, 0, 0, 0)
            style = Paint.Style.STROKE
            strokeWidth = dpF(2.4f)
        }

        // 分隔竖线
        private val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(90, 0, 0, 0)
            strokeWidth = dpF(1f)
        }

        // 胶囊细边框
        private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(120, 100, 100, 100)
            style = Paint.Style.STROKE
            strokeWidth = dpF(1f)
        }

        // 按下高亮蒙层
        private val pressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(40, 0, 0, 0)
        }

        /**
         * The setters invalidate only on an actual change, so repeated ACTION_MOVE updates cause
         * no redraws.
         */
        var leftPressed = false
            set(value) { if (field != value) { field = value; invalidate() } }
        var rightPressed = false
            set(value) { if (field != value) { field = value; invalidate() } }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            // Also used as the corner radius: a 32dp-tall capsule gets 16dp radii, making both
            // ends fully round.
            val cy = h / 2f
            val splitX = w / 2f  // 左右对半分

            // 胶囊背景
            canvas.drawRoundRect(0f, 0f, w, h, cy, cy, bgPaint)

            // 细边框
            val stroke = dpF(0.5f)
            canvas.drawRoundRect(
                stroke, stroke, w - stroke, h - stroke,
                cy - stroke, cy - stroke, borderPaint
            )

            // 中部分隔竖线
            canvas.drawLine(splitX, h * 0.28f, splitX, h * 0.72f, dividerPaint)

            // ── 左图标：⋯ 三个实心点，居中于左区 ──
            val midLeft = splitX / 2f
            val dotR = dpF(2f)
            val dotSpacing = dpF(9f)
            canvas.drawCircle(midLeft - dotSpacing, cy, dotR, inkPaint)
            canvas.drawCircle(midLeft, cy, dpF(2.8f), inkPaint)  // 中心稍大
            canvas.drawCircle(midLeft + dotSpacing, cy, dotR, inkPaint)

            // ── 右图标：⊙ 同心圆环 + 实心中心，居中于右区 ──
            val midRight = w - splitX / 2f
            val ringR = dpF(9f)
            val innerR = dpF(3.6f)
            canvas.drawCircle(midRight, cy, ringR, ringPaint)
            canvas.drawCircle(midRight, cy, innerR, inkPaint)

            // 按下高亮（裁剪到胶囊区域）
            if (leftPressed || rightPressed) {
                // The clip keeps the rectangular highlight inside the rounded ends, and
                // save/restore limits the clip to this block.
                canvas.save()
                val clipPath = Path().apply {
                    addRoundRect(0f, 0f, w, h, cy, cy, Path.Direction.CW)
                }
                canvas.clipPath(clipPath)
                if (leftPressed) canvas.drawRect(0f, 0f, splitX, h, pressPaint)
                if (rightPressed) canvas.drawRect(splitX, 0f, w, h, pressPaint)
                canvas.restore()
            }
        }
    }
}
