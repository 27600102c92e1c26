/*
 * A dialog click listener whose onClick ignores its arguments and returns.
 */
package org.taltalix.romulus.meridian.musicactv

import android.content.DialogInterface

internal object ConfirmDeleteListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        return  //Does Nothing!
    }
}
