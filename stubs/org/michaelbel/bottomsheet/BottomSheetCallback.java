// Stand-in for org.michaelbel.bottomsheet's BottomSheetCallback: told when the sheet is shown and dismissed.
package org.michaelbel.bottomsheet;

/**
 * The stub's Builder calls onShown after show and onDismissed on every dismissal.
 */
public interface BottomSheetCallback {
    void onShown();

    void onDismissed();
}
