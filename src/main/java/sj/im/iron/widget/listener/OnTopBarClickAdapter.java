/*
 * Gives empty bodies for all three top bar callbacks, so a listener overrides only the ones it
 * needs.
 */
package sj.im.iron.widget.listener;

import sj.im.iron.widget.TopBar;

public class OnTopBarClickAdapter implements TopBar.OnTopBarClickListener {
    @Override
    public void onClickLeft() {
    }

    @Override
    public void onClickRight() {

    }

    @Override
    public void onClickSecondRight() {
    }
}
