/*
 * An activity with no behaviour beyond what the platform Activity provides.
 */
package com.galrobex.app;

import android.app.Activity;

public class ThirdpartyActivity extends Activity {
}
