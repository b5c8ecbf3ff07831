package tech.selvera.boost

import android.content.Context
import android.widget.ScrollView

// ScrollView с уменьшенной инерцией: начальная скорость fling снижается до 90%.
class GentleScrollView(context: Context) : ScrollView(context) {
    /**
     * toInt truncates toward zero: 1000 becomes 900.
     */
    override fun fling(velocityY: Int) = super.fling((velocityY * 0.90f).toInt())
}
