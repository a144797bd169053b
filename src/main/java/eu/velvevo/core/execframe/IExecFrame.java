/*
 * Memberless type of the frame argument of IDialog.getDialogResult.
 */
package eu.velvevo.core.execframe;

public interface IExecFrame {
}
