package t5.sdk;

import android.content.Context;

public class LayoutInstructionSetDisplay extends LayoutWebPageBase {

    @SuppressWarnings("unused")
    private static final String TAG = LayoutInstructionSetDisplay.class.getSimpleName();

    public LayoutInstructionSetDisplay(Context context) {
        super(context);
    }

    /**
     * Creates the base web page layout.
     *
     * @return The created LayoutInstructionSetDisplay object
     */
    @Override
    LayoutInstructionSetDisplay create() {
        super.create();
        return this;
    }

}
