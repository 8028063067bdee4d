/*
 * Runs one server request on its own thread and then updates the form's popup and screen by
 * outcome and action code. When sendRequestFor returns true, settings are saved and
 * isRequestSucceeded chooses between action-specific handling and a plain popup of form.result;
 * when it returns false, params are cleared and form.result is shown. The action code picks the
 * follow-up, such as reloading operators and chaining a currency request (1) or closing a payment
 * with status 3 (4). Nearly every path hides and disposes form.pop, so a popup must exist before
 * start, and every path ends by posting a repaint task.
 */
package Quadelix;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import unnamed.EventQueue;
import unnamed.RichText;
import unnamed.TextLabel;

final class ResponseThread extends Thread {
    private final String page;
    private final boolean parseXml;
    /**
     * run handles 0, 1, 2, 3, 4, 5, 6, 9, 10, 21, 22, 30 and 55 when parseXml is true, and 12 and
     * 31 when it is false.
     */
    private final int action;
    /**
     * Used only by actions 0 and 30: when non-null a screen of this name is loaded, when null the
     * current screen is updated in place.
     */
    private final String screenName;
    private final frmMain form;

    ResponseThread(final frmMain form, final String page, final boolean parseXml, final int action, final String screenName) {
        this.form = form;
        this.page = page;
        this.parseXml = parseXml;
        this.action = action;
        this.screenName = screenName;
    }

    public final void run() {
        // A true return leads to saving settings and the success checks; false goes straight to
        // the final branch that clears params and shows form.result.
        if (frmMain.sendRequestFor(this.form, this.page, this.parseXml)) {
            // Settings are saved before the success check, so they are written even when the
            // request did not succeed.
            TerminalStore.instance.saveSettings();
            if (frmMain.isRequestSucceeded(this.form)) {
                if (this.parseXml) {
                    // Action 1 reloads the operator list and then starts a second request for
                    // currencies; no later block in this branch handles it.
                    if (this.action == 1) {
                        TerminalStore.instance.loadOperatorList();
                        this.form.pop.hide();
                        this.form.pop.dispose();
                        // params are cleared before the credentials are put, so only terminal id,
                        // login and password go with the currency request.
                        this.form.params.clear();
                        this.form.params.put("termid", String.valueOf(TerminalStore.instance.terminalId));
                        this.form.params.put("login", TerminalStore.instance.login);
                        this.form.params.put("pwd", TerminalStore.instance.password);
                        // The stored currencies are deleted before the new request, and 10 matches
                        // the action code this class handles by showing the configuration-updated
                        // message.
                        TerminalStore.instance.deleteStore("DBcurrency");
                        this.form.ProcessURLN("currency.php/", null, 10, true);
                    }
                    if (this.action == 2) {
                        // Clears the currency list before loading currencies into it; the result
                        // popup for action 2 comes from the shared block below.
                        TerminalStore.instance.clearList("currency");
                        TerminalStore.instance.loadCurrencies();
                    }
                    if (this.action == 3) {
                        // Statuses are applied from params here, before the shared block below
                        // clears params.
                        TerminalStore.instance.applyPaymentStatuses(this.form.params);
                    }
                    if (this.action == 4) {
                        // Shows the current screen, sets status 3, stores the payment and
                        // refreshes "status" while the reference still exists; payment is nulled
                        // only after these steps, and doing it earlier would dereference null.
                        this.form.scr.show();
                        TerminalStore.instance.payment.status = 3;
                        TerminalStore.instance.updatePayment(TerminalStore.instance.payment);
                        TerminalStore.instance.payment.refresh("status");
                        TerminalStore.instance.payment = null;
                    }
                    if (this.action == 5) {
                        // Actions 5, 55 and 9 all put form.result on the msg.xml screen; 5 binds
                        // the left key to close, 55 keeps the keys as loaded, and 9 rebinds both
                        // keys.
                        this.form.scr = ISIMUI.core.UIManager.loadScreen("msg.xml", null);
                        ((RichText) this.form.scr.findById("msg")).setText(this.form.result);
                        this.form.scr.getLeftSoftKey().setAction("close");
                        this.form.pop.hide();
                        this.form.pop.dispose();
                        this.form.scr.show();
                    }
                    if (this.action == 55) {
                        this.form.scr = ISIMUI.core.UIManager.loadScreen("msg.xml", null);
                        ((RichText) this.form.scr.findById("msg")).setText(this.form.result);
                        this.form.pop.hide();
                        this.form.pop.dispose();
                        this.form.scr.show();
                    }
                    if (this.action == 9) {
                        this.form.scr = ISIMUI.core.UIManager.loadScreen("msg.xml", null);
                        this.form.scr.getLeftSoftKey().findById("fmenu").setAttribute("text", "Обновить");
                        // The update action carries the store's notice value as its argument,
                        // built into the action string.
                        this.form.scr.getLeftSoftKey().setAction("update(" + TerminalStore.instance.notice + ")");
                        this.form.scr.getRightSoftKey().setLabel(new TextLabel().setText("Назад"));
                        this.form.scr.getRightSoftKey().setAction("close");
                        ((RichText) this.form.scr.findById("msg")).setText(this.form.result);
                        this.form.pop.hide();
                        this.form.pop.dispose();
                        this.form.scr.show();
                    }
                    if (this.action == 10) {
                        this.form.pop.hide();
                        this.form.pop.dispose();
                        this.form.params.clear();
                        this.form.pop = ISIMUI.core.UIManager.showMessage("Конфигурация успешно обновлена");
                        this.form.pop.getSoftKey().setAttribute("shortcuts", "fire");
                    }
                    // Non-short-circuit | on booleans gives the same truth value as ||. Actions 2,
                    // 3 and 4 reach here after their own blocks above, 6 only here; being first in
                    // the chain keeps these codes out of the branches below.
                    if ((this.action == 2) | (this.action == 6) | (this.action == 3) | (this.action == 4)) {
                        this.form.pop.hide();
                        this.form.pop.dispose();
                        this.form.params.clear();
                        this.form.pop = ISIMUI.core.UIManager.showMessage(this.form.result);
                        this.form.pop.getSoftKey().setAttribute("shortcuts", "fire");
                    } else if (this.action == 21) {
                        // Action 21 appends a question about creating a new payment to the result;
                        // the left key, labelled yes, runs SaveAndNew and the right key, labelled
                        // no, runs SaveAndClose.
                        this.form.pop.hide();
                        this.form.pop.dispose();
                        this.form.scr = ISIMUI.core.UIManager.loadScreen("msg.xml", null);
                        ((RichText) this.form.scr.findById("msg")).setText(this.form.result + "<br/>Хотите создать новый платеж ?");
                        this.form.scr.getLeftSoftKey().setAction("SaveAndNew");
                        this.form.scr.findById("fmenu").setAttribute("text", "Да");
                        this.form.scr.getRightSoftKey().setLabel(new TextLabel().setText("Нет"));
                        this.form.scr.getRightSoftKey().setAction("SaveAndClose");
                        this.form.scr.show();
                    } else if (this.action == 22) {
                        this.form.scr = ISIMUI.core.UIManager.loadScreen("msg.xml", null);
                        ((RichText) this.form.scr.findById("msg")).setText(this.form.result);
                        this.form.scr.getLeftSoftKey().setAction("SaveAndDelete");
                        this.form.pop.hide();
                        this.form.pop.dispose();
                        this.form.scr.show();
                    } else if ((this.action == 0) | (this.action == 30)) {
                        if (this.screenName != null) {
                            this.form.scr = ISIMUI.core.UIManager.loadScreen(this.screenName, TerminalStore.instance);
                            if (this.action == 30) {
                                // Action 30 rebinds the right key to backMain(sResult); action 0
                                // keeps it as loaded.
                                this.form.scr.getRightSoftKey().setAction("backMain(sResult)");
                            }
                            this.form.pop.hide();
                            this.form.pop.dispose();
                            this.form.scr.show();
                        } else {
                            this.form.pop.hide();
                            this.form.pop.dispose();
                            // With no screen name the current screen stays: its "total" element is
                            // visible only on page 1, then the store is told that "p" changed.
                            if (TerminalStore.instance.pageNumber == 1) {
                                this.form.scr.findById("total").setAttribute("visible", "true");
                            } else {
                                this.form.scr.findById("total").setAttribute("visible", "false");
                            }
                            TerminalStore.instance.notifyChange("p");
                        }
                    }
                } else if ((this.form.result != null) && (this.form.result.startsWith("0"))) {
                    // Reached when parseXml is false and result starts with "0". The text after the
                    // first "|" is parsed, and with no "|" indexOf gives -1, so the whole result
                    // is parsed.
                    if (this.action == 12) {
                        try {
                            // Action 12 parses the text after the first "|" as a screen:
                            // "0|<screen>" starts parsing at index 2. A NullPointerException
                            // clears the success flag so the check below shows the fallback
                            // message; an encoding error is only printed and leaves the flag set.
                            this.form.scr = ISIMUI.core.UIManager.parseScreen(new ByteArrayInputStream(this.form.result.substring(this.form.result.indexOf("|") + 1).getBytes("UTF-8")), null);
                            this.form.pop.hide();
                            this.form.pop.dispose();
                            this.form.scr.show();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            frmMain.resetRequestSucceeded(this.form, false);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else if (this.action == 31) {
                        // the second character of the response selects a screen ('s') or actions ('a')
                        if (this.form.result.startsWith("s", 1)) {
                            // Here any exception, not only NullPointerException, clears the flag.
                            try {
                                this.form.scr = ISIMUI.core.UIManager.parseScreen(new ByteArrayInputStream(this.form.result.substring(this.form.result.indexOf("|") + 1).getBytes("UTF-8")), null);

                                this.form.pop.hide();
                                this.form.pop.dispose();
                                this.form.scr.show();
                            } catch (Exception e) {
                                frmMain.resetRequestSucceeded(this.form, false);
                            }
                        } else if (this.form.result.startsWith("a", 1)) {
                            // The popup is closed before the actions are parsed, since this branch
                            // shows no screen of its own.
                            try {
                                this.form.pop.hide();
                                this.form.pop.dispose();
                                ISIMUI.core.UIManager.parseActions(new ByteArrayInputStream(this.form.result.substring(this.form.result.indexOf("|") + 1).getBytes("UTF-8")), null);
                            } catch (Exception e) {
                                e.printStackTrace();
                                frmMain.resetRequestSucceeded(this.form, false);
                            }
                        } else {
                            // Any other second character, as in "0|...", where index 1 is "|", is
                            // parsed as a screen just like "s".
                            try {
                                this.form.scr = ISIMUI.core.UIManager.parseScreen(new ByteArrayInputStream(this.form.result.substring(this.form.result.indexOf("|") + 1).getBytes("UTF-8")), null);
                                this.form.pop.hide();
                                this.form.pop.dispose();
                                this.form.scr.show();
                            } catch (Exception ex) {
                                frmMain.resetRequestSucceeded(this.form, false);
                                ex.printStackTrace();
                            }
                        }
                    }
                    // The flag is false here only if a parse step above cleared it. The popup,
                    // which the step may have left open, is replaced by the service-unavailable
                    // message.
                    if (!frmMain.isRequestSucceeded(this.form)) {
                        this.form.pop.hide();
                        this.form.pop.dispose();
                        this.form.pop = ISIMUI.core.UIManager.showMessage("Сервис временно не доступен.Повторите позже.");
                        this.form.pop.getSoftKey().setAttribute("shortcuts", "fire");
                    }
                } else {
                    // When parseXml is false and result does not start with "0", the result text
                    // replaces the popup.
                    this.form.pop.hide();
                    this.form.pop.dispose();
                    this.form.pop = ISIMUI.core.UIManager.showMessage(this.form.result);
                    this.form.pop.getSoftKey().setAttribute("shortcuts", "fire");
                }
            } else {
                // The request went out but isRequestSucceeded is false: form.result is shown as a
                // message with no action handling.
                this.form.pop.hide();
                this.form.pop.dispose();
                this.form.pop = ISIMUI.core.UIManager.showMessage(this.form.result);
                this.form.pop.getSoftKey().setAttribute("shortcuts", "fire");
            }
            // Posted for every path of the sent branch, after all screen and popup changes above.
            EventQueue.instance.post(new RepaintAfterSuccess(this));
        } else {
            // On a send failure params are cleared before form.result is shown, so they do not
            // carry over to the next request.
            this.form.params.clear();
            this.form.pop.hide();
            this.form.pop.dispose();
            this.form.pop = ISIMUI.core.UIManager.showMessage(this.form.result);
            this.form.pop.getSoftKey().setAttribute("shortcuts", "fire");
            EventQueue.instance.post(new RepaintAfterError(this));
        }
    }
}
