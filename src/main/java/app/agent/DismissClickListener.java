package app.agent;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {

        public DismissClickListener() {
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Only closes the dialog; the scanner stays open.
            dialog.dismiss();
        }
    }
