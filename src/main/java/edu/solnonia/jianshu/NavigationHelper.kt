package edu.solnonia.jianshu

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * 导航辅助类
 */
object NavigationHelper {

    /**
     * 跳转到目标Activity
     * @param activity 当前Activity
     * @param destinationClass 目标Activity的Class对象
     */
    fun <T> navigateTo(activity: AppCompatActivity, destinationClass: Class<T>) {
        // 创建Intent
        val intent = Intent(activity, destinationClass)

        // 开始新的Activity
        activity.startActivity(intent)

        // 结束当前Activity
        activity.finish()
    }
}
