/*
 * Shows the account management screen by inflating its layout when created, and adds no other
 * behavior.
 */
package edu.solnonia.jianshu.Activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import edu.solnonia.jianshu.R

class AccountManagerActivity:AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accountmanager)
    }
}
