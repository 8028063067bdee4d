/*
 * Runs a payment terminal app on a mobile phone. It builds its screens on first use, sends every
 * command through commandAction by comparing the source screen, and keeps settings, operators,
 * payments and messages in the RecordDatabase singleton. Server work always follows one order: a
 * handler fills params, sets endpoint, requestType and updatesLocal, shows waitScreen and starts a
 * worker thread on run. run calls sendRequest, which posts params form-encoded and empties them,
 * and parseResponse turns the XML reply into RecordDatabase records; run then picks the next
 * screen from updatesLocal and requestType. Back navigation uses previousScreens, which
 * switchDisplayable fills, while returnScreen names where alerts and message forms go after OK.
 */
package Quadelix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.Md5Digest;
import unnamed.MessageFormatter;
import unnamed.NumberFormatter;
import unnamed.ResponseFormatException;
import unnamed.SplashScreen;
import unnamed.XmlParser;

/**
 * Serves as the MIDlet, the command listener for every screen, the item listener for both payment
 * forms, and the Runnable that each worker thread runs. One instance holds all UI and request
 * state, so the UI handlers and the worker thread share the same fields.
 */
public class Main extends MIDlet implements Runnable, CommandListener, ItemStateListener {

	/**
	 * Set by pauseApp and read by startApp, which uses it to tell the first launch from a resume.
	 */
	private boolean paused = false;
	/**
	 * Maps each shown screen to the screen that was current when it was shown, and goBack looks up
	 * the current screen as the key. Showing the same screen object again overwrites its entry, so
	 * each screen has a history only one step deep.
	 */
	private Hashtable previousScreens = new Hashtable();
	private List mainList;
	private List categoriesList;
	private Alert infoAlert;
	private List reportsList;
	private List settingsList;
	private List cPaymentsList;
	private List extraList;
	private Form loginForm;
	private TextField passwordField;
	private TextField loginField;
	private TextField terminalField;
	private Form infoForm;
	private StringItem infoText;
	private List messagesList;
	private Form pinForm;
	private TextField pinField;
	private Form changePinForm;
	private TextField oldPinField;
	private TextField newPinField;
	private Form fPaymentForm;
	private TextField fSumField;
	private TextField fAccountField;
	private StringItem fUsdItem;
	private StringItem fCurrencyItem;
	private StringItem fCommItem;
	private StringItem fOperatorItem;
	private SplashScreen splashScreen;
	private Form paymentForm;
	private TextField sumField;
	private TextField pAccountField;
	private StringItem pCommItem;
	private StringItem currencyItem;
	private StringItem pUsdItem;
	private StringItem pOperatorItem;
	private List providersList;
	private Alert paymentAlert;
	private Form messageForm;
	private Form paymentInfoForm;
	private StringItem paymentInfoText;
	private StringItem paymentInfoSumItem;
	private StringItem paymentInfoNumberItem;
	private StringItem paymentInfoOperatorItem;
	private Alert cancelPayAlert;
	private Form detailsForm;
	private List repResultList;
	private Form currencyForm;
	private Alert errorAlert;
	private Form reportSearchForm;
	private DateField dateToField;
	private TextField searchField;
	private DateField dateFromField;
	private List providersCommList;
	private List categoriesCommList;
	private Alert exitAlert;
	private Form trafficForm;
	private StringItem trafficInItem;
	private StringItem trafficOutItem;
	private StringItem trafficResultItem;	
	private Form paramsForm;
	private TextField reportCountField;
	private TextField paymentsCountField;
	private TextBox commTextBox;
	private Command okCommand;
	private Command exitCommand;
	private Command backCommand;
	private Command checkUpdateCommand;
	private Command payCommand;
	private Command refreshCommand;
	private Command noCommand;
	private Command yesCommand;
	private Command balanceCommand;
	private Command cancelCommand;
	private Command deleteAllCommand;
	private Command cancelPayCommand;
	private Command saveCommand;
	private Command resetCommand;
	private Command updateCommand;
	private Image fPaymentImage;
	private Image mailImage;
	private Image paymentImage;
	private Image reportsImage;
	private Image extraImage;
	private Image infoImage;
	private Image balanceImage;
	private Image settingsImage;
	private Image searchImage;

	/**
	 * A new thread is created for each request and runs this instance's run method. Only one
	 * request's state is held at a time, because endpoint, params and requestType are shared
	 * fields.
	 */
	private Thread worker;
	/**
	 * Shown while a request runs; run always replaces it with the screen that fits the reply.
	 */
	private ProgressCanvas waitScreen = new ProgressCanvas();
    /**
     * The request URL is this prefix joined with endpoint inside sendRequest.
     */
    private static String baseUrl = "http://gate.terminal.example/jpl2/";
    /**
     * Set by each handler before it starts a request. parseResponse can also overwrite it with the
     * url attribute of a "u" element, and the update command on messageForm opens that value with
     * platformRequest.
     */
    private static String endpoint;
   
    /**
     * Cleared at the start of every sendRequest. It becomes true only when parseResponse finds an
     * "r" element whose s attribute is "0".
     */
    private boolean requestOk;
    /**
     * Tells run how to finish. True means the reply refreshed local stores and a list or form must
     * be redrawn; false means the reply text is shown to the user. This is needed because
     * requestType 2 means both currency refresh and payment, and 4 means both mail refresh and
     * cancellation.
     */
    private boolean updatesLocal;
    
    /**
     * Request fields for the next call. getEncodedParams empties the table, and parseResponse then
     * fills it with "p" results keyed by payment id, which run passes to markPayments.
     */
    public Hashtable params = new Hashtable();   
    /**
     * Selects run's branch after a reply. The commission screens also set it to 0, 1 or 2 to
     * choose how the save command applies the value, and no request is made in that case.
     */
    private int requestType;
    
    private XmlParser xmlParser;
    private InputStreamReader responseReader;
    
    /**
     * Holds the text shown after a request: an error message from sendRequest, the raw body when
     * the reply length is unknown, or the m attribute of the reply's "r" element.
     */
    public String result = null;
    /**
     * True while the quick payment form is used and false for the per-operator form. The
     * paymentAlert handler uses it to decide which form to rebuild or leave.
     */
    private boolean isNewPayment;
    /**
     * The screen that infoAlert OK, messageForm OK and the commission text box cancel return to.
     * run also compares it to decide which list row to update after a cancellation, so set it
     * before showing those screens.
     */
    private Displayable returnScreen;
    
    /**
     * Shared by GetDate, which moves this instance to a chosen date, and by getDate and
     * generateID, which each replace it with a fresh instance for the current time.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * 1 is the payment search; 2 to 6 come from the reports list. It decides which form fields
     * remain, which request fields are sent, which detail layout list_RepresultAction builds and
     * whether addReport adds row icons.
     */
    private int reportType;
    /**
     * Next free slot in RecordDatabase.instance.payments for addReport. It is reset to 0 before
     * each report request.
     */
    private int reportIndex;
    
    // метод возврата
    private void goBack(){
    	Display display = getDisplay();
    	Displayable current = display.getCurrent();
    	Displayable next = null;

    	if(current != null){
    		// The lookup key is the screen on display, so a missing entry leaves the user where
    		// they are. Going back also goes through switchDisplayable and records a new entry.
    		// With A shown and then B, back from B shows A, and A now maps to B, so a second back
    		// returns to B.
    		next = (Displayable) previousScreens.get(current);

    		if(next != null)
    			switchDisplayable(null, next);
    	}
     }
    
    public void startMIDlet() {
    	
		try {
			// A missing logo image only prints the stack trace; the splash screen is still shown.
			getSplashScreen().setLogo(Image.createImage("/img/slogo.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
     switchDisplayable(null, getSplashScreen());
    }

	public void resumeMIDlet() {	
    }
    
	public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
	     Display display = getDisplay();
	     Displayable current = display.getCurrent();
	  
	     // Only a real pair is recorded. exitMIDlet passes a null screen, and the very first
	     // screen has no current screen to record. When an alert is the next screen it is also
	     // stored as a key, so errorAlert's OK can use goBack to return to the screen that raised
	     // it.
	     if(current != null && nextDisplayable != null){
	     previousScreens.put(nextDisplayable, current);
	     }
	      
	     if(alert == null){
	     display.setCurrent(nextDisplayable);
	     }else{
	     // With an alert, MIDP shows the alert first and then nextDisplayable once the alert is
	     // dismissed.
	     display.setCurrent(alert, nextDisplayable);
	     }
	    }
    
	 
    /**
     * Dispatches on which screen raised the command, by comparing it with the cached screen
     * fields. Fields that are still null never match, because the displayable passed in is always
     * a live screen. Each branch then matches the command by identity against the shared Command
     * objects from the getters.
     */
    public void commandAction(Command command, Displayable displayable) {
		if (displayable == exitAlert) {
			if (command == noCommand) {
				switchDisplayable(null, getList_Main());
				}
			else if (command == yesCommand) {
				exitMIDlet();
			}
		} else if (displayable == cancelPayAlert) {
			if (command == noCommand) {
				goBack();
			}
		else if (command == yesCommand) {
			//Cancel pay
			params.put("termid", String.valueOf(RecordDatabase.instance.terminalId));
			params.put("login", RecordDatabase.instance.login);
			params.put("pwd",RecordDatabase.instance.password);
			params.put("payid", RecordDatabase.instance.currentPayment
						.paymentId);
				
			endpoint = "cancel.php/";
			requestType = 4;
			updatesLocal = false;
			// The details form is emptied and dropped before the request, so the next details view
			// builds a new form for the newly selected payment.
			detailsForm.deleteAll();
			detailsForm = null;
			switchDisplayable(null, waitScreen);
			worker = new Thread(this);
			worker.start();
			}
		} else if (displayable == errorAlert) {
			if (command == okCommand) {
				goBack();
			}
		}else if (displayable == infoAlert) {
			if(command == okCommand){
			switchDisplayable(null,returnScreen);
			}
		} else if (displayable == paymentAlert) {
			if (command == noCommand) {
				// Stamps and saves the finished payment, then drops every field of the form just
				// used. The getters then rebuild them with the next operator's labels, commission
				// and currency.
				RecordDatabase.instance.currentPayment.date = getDate();
				RecordDatabase.instance.savePayment();
				RecordDatabase.instance.currentOperator = null;

				if(isNewPayment){
				fPaymentForm.deleteAll();
				fAccountField = null;
				fCommItem = null;
				fCurrencyItem = null;
				fUsdItem = null;
				fSumField = null;
				fPaymentForm = null;
				fOperatorItem = null;
				categoriesList = null;
				switchDisplayable(null, getList_Main());
				}
				else{
				// The per-operator form is dropped completely and the user returns to the category
				// list.
				pOperatorItem = null;
				paymentForm.deleteAll();
				sumField = null;				
				pAccountField = null;
				currencyItem = null;
				pCommItem = null;
				pUsdItem = null;
				paymentForm = null;
				paymentForm = null;				
				switchDisplayable(null, getList_Categories());
				}
			} 
		else if (command == yesCommand) {
			//Новый платеж
				RecordDatabase.instance.currentPayment.date = getDate();
				// The finished payment is saved first, then the next payment starts at once with a
				// new transaction id from generateID.
				RecordDatabase.instance.savePayment();
								
			if(isNewPayment){
				// The quick form is rebuilt from scratch, because its operator is found again from
				// the number typed in.
				RecordDatabase.instance.currentPayment = new Transaction();
				RecordDatabase.instance.currentPayment.transactionId = generateID();
				RecordDatabase.instance.currentOperator = null;
				fAccountField = null;
				fSumField = null;
				fCommItem = null;
				fCurrencyItem = null;
				fUsdItem = null;
				fOperatorItem = null;
				fPaymentForm.deleteAll();
				fPaymentForm = null;							
				switchDisplayable(null, getFrm_FPayment());
				}else{
			RecordDatabase.instance.currentPayment = new Transaction();
			RecordDatabase.instance.currentPayment.transactionId = generateID();
			// The operator stays selected in this branch, so the new payment reuses its code. The
			// form is kept and only its values are reset.
			RecordDatabase.instance.currentPayment.serviceId = RecordDatabase.instance.currentOperator.code;
			getStrPComm().setText("0");
			getStrPUSD().setText("0");
			getTxtfldSum().setString("");
			getTxtfld_pAccount().setString("");		
			// Puts the operator's single prefix back at the start of the cleared account field, as
			// list_ProvidersAction did for the first payment.
			if(RecordDatabase.instance.currentOperator != null && RecordDatabase.instance.currentOperator.getSinglePrefix() != null)
				getTxtfld_pAccount().insert(RecordDatabase.instance.currentOperator.getSinglePrefix(), 0);
		
			switchDisplayable(null, getFrm_Payment());
				}
			}			
		}else if (displayable == messageForm) {
			if (command == okCommand) {
			// Clears the appended text, because balance, message and update replies are all
			// appended to this one cached form.
			messageForm.deleteAll();
			messageForm.removeCommand(getCheckUpdateCommand());
			switchDisplayable(null,returnScreen);
			}else if(command == updateCommand){
				try {
					// endpoint holds the url taken from the update check reply. It is opened
					// through the platform, and then the MIDlet ends itself.
					platformRequest(endpoint);
					notifyDestroyed();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(command == backCommand){
			// Undoes the update check layout that run set up, by removing update and back and
			// restoring OK for the next use of the form.
			messageForm.deleteAll();
			messageForm.removeCommand(updateCommand);
			messageForm.removeCommand(backCommand);
			messageForm.addCommand(okCommand);
			switchDisplayable(null,returnScreen);
			}
		} else if (displayable == changePinForm) {
			if (command == backCommand) {
				changePinForm.deleteAll();
				newPinField = null;
				oldPinField = null;	
				changePinForm = null;				
				switchDisplayable(null, getList_Settings());
			}
			else if (command == okCommand) {
				// The string "-1" means no PIN is set. In that case a non-empty new PIN is stored
				// and the old PIN field is not checked.
				if("-1".equals(RecordDatabase.instance.pin)){
					if(newPinField.getString().length()>0){
						RecordDatabase.instance.pin = newPinField.getString();
						RecordDatabase.instance.saveSettings();
							
						getAlert_Info().setString("Пин код успешно установлен.");							
						newPinField = null;
						oldPinField = null;
						changePinForm.deleteAll();
						changePinForm = null;
						returnScreen = settingsList;
						switchDisplayable(null, getAlert_Info());
							}
				}else if(RecordDatabase.instance.pin.equals(oldPinField.getString())){
					if(newPinField.getString().length()>0){
						RecordDatabase.instance.pin = newPinField.getString();
						RecordDatabase.instance.saveSettings();
									
						newPinField = null;
						oldPinField = null;
						changePinForm.deleteAll();
						changePinForm = null;
						getAlert_Info().setString("Новый пин код успешно установлен.");							
						returnScreen = settingsList;
						switchDisplayable(null, getAlert_Info());
					}
					else{
							// A correct old PIN with an empty new PIN removes the PIN by storing
							// the "-1" marker.
							RecordDatabase.instance.pin = "-1";
							RecordDatabase.instance.saveSettings();
							newPinField = null;
							oldPinField = null;
							changePinForm.deleteAll();
							changePinForm = null;
							getAlert_Info().setString("Пин код успешно удален.");
							returnScreen = settingsList;
							switchDisplayable(null, getAlert_Info());
						}
					}
				}
			}else if (displayable == currencyForm) {
			if (command == backCommand) {
				// Emptied because list_ExtraAction refills it through showCurrencies each time it
				// is opened.
				getFrm_Currency().deleteAll();	
				switchDisplayable(null, getList_Extra());
				}
			else if(command == refreshCommand){
					// The currency store is deleted before the request, so the reply's "c"
					// elements are saved into an empty store. run then redraws this form because
					// requestType is 2 and updatesLocal is true.
					RecordDatabase.deleteStore("DBcurrency");
					params.put("termid", String.valueOf(RecordDatabase.instance.terminalId));
					params.put("login", RecordDatabase.instance.login);
					params.put("pwd", RecordDatabase.instance.password);
					endpoint = "currency.php/";
					requestType = 2;
					updatesLocal = true;
					returnScreen = currencyForm;
					switchDisplayable(null, waitScreen);					
					worker = new Thread(this);
					worker.start();
				}
			} else if (displayable == fPaymentForm) {
			if (command == backCommand) {
				// Leaving the quick form drops the operator, the unsent payment and every item, so
				// a later quick payment starts empty.
				RecordDatabase.instance.currentOperator = null;
				RecordDatabase.instance.currentPayment = null;
				getFrm_FPayment().deleteAll();
				fAccountField = null;				
				fSumField = null;
				fUsdItem = null;
				fCurrencyItem = null;
				fCommItem = null;
				fOperatorItem = null;
				fPaymentForm = null;				
				switchDisplayable(null, getList_Categories());
			} else if (command == balanceCommand) {
				// The balance query takes the number as typed, while pay lowercases it. The
				// request starts only when validateNumber passes and the found operator supports
				// balance queries.
				RecordDatabase.instance.currentPayment.account = getTxtfld_fAccount()
						.getString();
				if (validateNumber()
						&& RecordDatabase.instance.currentOperator != null
						&& RecordDatabase.instance.currentOperator.balanceEnabled) {
					returnScreen = getFrm_FPayment();
					params.put("termid", String.valueOf(RecordDatabase.instance.terminalId));
					params.put("login", RecordDatabase.instance.login);
					params.put("pwd", RecordDatabase.instance.password);		
					params.put("account", RecordDatabase.instance.currentPayment
							.account);
					params.put("srvid", String
							.valueOf(RecordDatabase.instance.currentOperator.code));
					endpoint = "accountinfo.php/";
					updatesLocal = false;
					requestType = 12;
					switchDisplayable(null, waitScreen);
					worker = new Thread(this);
					worker.start();
				}
			} else if (command == payCommand && RecordDatabase.instance.currentOperator == null) {
				// no operator owns the number's prefix
				getAlert_Error().setString("Услуга не определена");
				switchDisplayable(null, getAlert_Error());
			} else if (command == payCommand) {
				// Only after both the number and the amount checks pass is the confirmation form
				// shown; each failed check shows its own error alert.
				RecordDatabase.instance.currentPayment.account = getTxtfld_fAccount().getString().toLowerCase();
				RecordDatabase.instance.currentPayment.serviceId = RecordDatabase.instance.currentOperator.code;
				if (validateNumber() && checkMoney()) {
					returnScreen = getFrm_FPayment();
					switchDisplayable(null, getFrm_PaymentInfo());
				}
			}
		}else if (displayable == infoForm) {
			if (command == backCommand) {
			infoForm.deleteAll();
			infoForm = null;
			switchDisplayable(null, getList_Main());
			}else if (command == checkUpdateCommand){
				params.put("login", RecordDatabase.instance.login);
				params.put("pwd",RecordDatabase.instance.password);
				// Sends the installed version and the current screen size. run shows the reply on
				// messageForm with an update command (requestType 9).
				params.put("version", getAppProperty("MIDlet-Version"));
				params.put("width", String.valueOf(getDisplay().getCurrent().getWidth()));
				params.put("height", String.valueOf(getDisplay().getCurrent().getHeight()));
			
				endpoint = "Update.php/";
				returnScreen = infoForm;
				requestType = 9;
				updatesLocal = false;
				switchDisplayable(null, waitScreen);
				worker = new Thread(this);
				worker.start();
			}
		} else if (displayable == loginForm) {
			if (command == backCommand) {
				// The fields are dropped along with the form, so the next login form rereads the
				// stored terminal id and login.
				loginField = null;
				passwordField = null;
				terminalField = null;		
				loginForm.deleteAll();
				loginForm = null;
				switchDisplayable(null, getList_Settings());
				}
			else if (command == exitCommand) {
				exitMIDlet();
			} else if (command == okCommand) {
				IfLogin();
			}
		} else if (displayable == paramsForm) {
			if (command == backCommand) {
				paymentsCountField = null;
				reportCountField = null;
				paramsForm = null;	
				switchDisplayable(null, getList_Settings());
				}
			else if(command == saveCommand){
				// A blank field is stored as 0. For example, a blank payments count and "50" for
				// reports store 0 and 50.
				RecordDatabase.instance.maxSavedPayments = paymentsCountField.getString().trim().length() > 0 ? 
						Integer.parseInt(paymentsCountField.getString()) : 0;
				RecordDatabase.instance.pageSize = reportCountField.getString().trim().length() > 0 ?
										Integer.parseInt(reportCountField.getString()) : 0;
				RecordDatabase.instance.saveSettings();
				
				paymentsCountField = null;
				reportCountField = null;
				paramsForm = null;		
				switchDisplayable(null, getList_Settings());
				}
			}else if (displayable == paymentForm) {
			if (command == backCommand) {
				// Leaving the operator form drops the unsent payment and every item, because the
				// items hold labels taken from this operator.
				RecordDatabase.instance.currentOperator = null;
				RecordDatabase.instance.currentPayment = null;
				paymentForm.deleteAll();
				sumField = null;
				pAccountField = null;
				currencyItem = null;
				pCommItem = null;
				pUsdItem = null;
				pOperatorItem = null;
				paymentForm = null;			
				switchDisplayable(null, getList_Providers());
			} else if (command == balanceCommand) {
				// Same balance flow as on the quick form. The account here is read straight from
				// the field, which exists once the form has been built.
				RecordDatabase.instance.currentPayment.account = pAccountField.getString();
				if (validateNumber()
						&& RecordDatabase.instance.currentOperator != null
						&& RecordDatabase.instance.currentOperator.balanceEnabled) {
					returnScreen = getFrm_Payment();
					params.put("termid", String.valueOf(RecordDatabase.instance.terminalId));
					params.put("login", RecordDatabase.instance.login);
					params.put("pwd",RecordDatabase.instance.password);		
					params.put("account", RecordDatabase.instance.currentPayment
							.account);
					params.put("srvid", String
							.valueOf(RecordDatabase.instance.currentOperator.code));
					endpoint = "accountinfo.php/";
					updatesLocal = false;
					requestType = 12;
					switchDisplayable(null, waitScreen);
					worker = new Thread(this);
					worker.start();
				}
			} else if (command == payCommand) {
				// serviceId was set in list_ProvidersAction, so only the lowercased account is
				// filled in before the checks.
				RecordDatabase.instance.currentPayment.account = pAccountField.getString().toLowerCase();				
				if(validateNumber() && checkMoney()){
				returnScreen = getFrm_Payment();
				switchDisplayable(null, getFrm_PaymentInfo());	
				}
			 }
		} else if (displayable == detailsForm) {
			if (command == backCommand) {
					detailsForm.deleteAll();
					detailsForm = null;
					// goBack returns to whichever list opened the details, current payments or
					// report results, through the recorded history.
					goBack();
			} else if (command == cancelPayCommand) {
				switchDisplayable(null, getAlert_CancelPay());
			}
		} else if (displayable == paymentInfoForm) {
			if (command == payCommand) {
				// Send Payment
				params.put("account", RecordDatabase.instance.currentPayment.account);
				params.put("trnid", RecordDatabase.instance.currentPayment.transactionId);
				params.put("amount", String.valueOf(RecordDatabase.instance.currentPayment.amount));
				params.put("amountnet", String.valueOf(RecordDatabase.instance.currentPayment.amountNet));
				params.put("curr", String.valueOf(RecordDatabase.instance.currentPayment.currency));
				params.put("srvid", String.valueOf(RecordDatabase.instance.currentPayment.serviceId));
				params.put("login", RecordDatabase.instance.login);
				params.put("pwd", RecordDatabase.instance.password);
				params.put("termid", String.valueOf(RecordDatabase.instance.terminalId));
				// The signature is the MD5 hex of terminal id, account, transaction id and "j"
				// joined. For example, terminal 123456, account "900000001" and id "7299999957"
				// hash the string "1234569000000017299999957j".
				params.put("sign", getMD5(String.valueOf(RecordDatabase.instance.terminalId) + 
						RecordDatabase.instance.currentPayment.account + RecordDatabase.instance.currentPayment.transactionId + "j"));

				endpoint = "pay.php/";
				updatesLocal = false;
				// requestType 2 with updatesLocal false makes run show the reply amount and ask
				// whether to start a new payment.
				requestType = 2;
				switchDisplayable(null, waitScreen);
				worker = new Thread(this);
				worker.start();
			} else if (command == cancelCommand) {
				// Dropping the confirmation form is safe because getFrm_PaymentInfo rebuilds it
				// and refreshes its texts on every call.
				paymentInfoForm.deleteAll();
				paymentInfoForm = null;
				goBack();
			}
		}
		else if (displayable == pinForm) {
			if (command == exitCommand) {
				exitMIDlet();
			} else if (command == okCommand) {
				CheckPin();
			}
		}else if(displayable== trafficForm){
			if (command == backCommand) {
				switchDisplayable(null, getList_Extra());
			}else if(command == resetCommand){				
				// Zeroes both counters, persists them, and shows the formatted zero on all three
				// labels at once.
				RecordDatabase.instance.trafficIn = 0;
				RecordDatabase.instance.trafficOut = 0;
				RecordDatabase.instance.flushSettings();
				getStrTrafficIn().setText(RecordDatabase.instance.formatBytes(0));
				getStrTrafficOut().setText(RecordDatabase.instance.formatBytes(0));
				getStrTrafficResult().setText(RecordDatabase.instance.formatBytes(0));
			}
		}else if(displayable== reportSearchForm){
			if (command == backCommand) {
				if(reportType == 1){
				// The form and its fields are dropped because list_ReportsAction deletes items
				// from the cached form. Rebuilding restores all three items for the next search or
				// report.
				reportSearchForm = null;
				searchField = null;
				dateFromField = null;
				dateToField = null;
				switchDisplayable(null, mainList);}
				else{
				reportSearchForm = null;
				searchField = null;
				dateFromField = null;
				dateToField = null;
				switchDisplayable(null, reportsList);
				}
			}else if(command == okCommand){				
				// The search needs a number; an empty search field with reportType 1 does nothing.
				if((reportType == 1 && searchField.getString().trim().length() > 0)){
				params.put("termid", String.valueOf(RecordDatabase.instance.terminalId));
				params.put("login", RecordDatabase.instance.login);
				params.put("pwd",RecordDatabase.instance.password);		
				params.put("n", (searchField != null) ? searchField.getString() : "");
			
				params.put("r", String.valueOf(reportType));
				params.put("p", "1");
				params.put("ps", String.valueOf(RecordDatabase.instance.pageSize));
				params.put("t", "7");
				// Dates are sent as day.month.year strings from GetDate.
				params.put("d1", GetDate(getDate_from().getDate()));
				params.put("d2", GetDate(getDate_to().getDate()));
				endpoint = "report.php/";
				requestType = 6;
				updatesLocal = true;
				returnScreen = reportSearchForm;
				switchDisplayable(null, waitScreen);				
				// The result array is sized to the page size before the request. addReport fills
				// it from slot 0 as "rr" rows arrive.
				RecordDatabase.instance.payments = new Transaction[RecordDatabase.instance.pageSize];	
				RecordDatabase.instance.totalSpent = 0;
				reportIndex = 0;
				worker = new Thread(this);
				worker.start();
				}
				else if(reportType != 1){
					params.put("termid", String.valueOf(RecordDatabase.instance.terminalId));
					params.put("login", RecordDatabase.instance.login);
					params.put("pwd",RecordDatabase.instance.password);		
					params.put("n", "");				
					params.put("r", String.valueOf(reportType));
					params.put("p", "1");
					params.put("ps", String.valueOf(RecordDatabase.instance.pageSize));
					params.put("t", "7");
					params.put("d1", GetDate(getDate_from().getDate()));
					// The daily report (type 2) has only the first date field, so that date is
					// sent as both bounds.
					params.put("d2", GetDate((reportType == 2 ? getDate_from() : getDate_to()).getDate()));
					endpoint = "report.php/";
					requestType = 6;
					updatesLocal = true;
					returnScreen = reportSearchForm;	
					switchDisplayable(null, waitScreen);				
					RecordDatabase.instance.payments = new Transaction[RecordDatabase.instance.pageSize];			
					reportIndex = 0;	
					worker = new Thread(this);
					worker.start();
					}
			}		
		}else if (displayable == cPaymentsList) {
			if (command == backCommand) {							
				// Leaving drops both the list and the loaded payments array; list_MainAction
				// reloads them next time.
				cPaymentsList.deleteAll();
				cPaymentsList = null;
				RecordDatabase.instance.payments = null;					
				switchDisplayable(null, getList_Main());
			} else if (command == List.SELECT_COMMAND) {
				list_CPaymentsAction();
			} else if(command == deleteAllCommand){					
					cPaymentsList.deleteAll();
					// Clears the screen and the stored payments together.
					RecordDatabase.deleteStore("DBpayments");
				}
			else if(command == refreshCommand){								
				// Refresh needs loaded payments and at least one id from getPaymentIds. run then
				// passes params to markPayments, and by then params holds the reply's per-payment
				// results.
				if(RecordDatabase.instance.payments.length > 0 && RecordDatabase.instance.getPaymentIds()!=null){ 
					params.put("login", RecordDatabase.instance.login);
					params.put("pwd", RecordDatabase.instance.password);
					params.put("termid", String.valueOf(RecordDatabase.instance.terminalId));
					params.put("payid", RecordDatabase.instance.getPaymentIds()); 
					endpoint = "check.php/";
					requestType = 7;
					updatesLocal = true;
					returnScreen = cPaymentsList;
					switchDisplayable(null, waitScreen);
					worker = new Thread(this);
					worker.start();
				}
				else{
					getAlert_Error().setString("Нет платежей к обновлению");
					switchDisplayable(null,getAlert_Error());
				}
				
			}
		} else if (displayable == categoriesList) {
			if (command == backCommand) {
				// Only the entries are removed and the list object is kept; list_MainAction
				// reloads the groups on every visit.
				categoriesList.deleteAll();
				switchDisplayable(null, getList_Main());
			} else if (command == List.SELECT_COMMAND) {
				list_CategoriesAction();
			}
		} else if (displayable == categoriesCommList) {
			if (command == backCommand) {
				// Emptied so the "all" entry that list_SettingsAction appends is not doubled on
				// the next visit.
				categoriesCommList.deleteAll();
				switchDisplayable(null, getList_Settings());
			} else if (command == List.SELECT_COMMAND) {
				list_CategoriesCommAction();
			}
		} else if (displayable == extraList) {
			if (command == backCommand) {
				switchDisplayable(null, getList_Main());
			} else if (command == List.SELECT_COMMAND) {
				list_ExtraAction();
			}
		} else if (displayable == mainList) {
			if (command == List.SELECT_COMMAND) {
				list_MainAction();
			}else if(command == exitCommand){
		        	switchDisplayable(null,getAlert_Exit());
		    }
		} else if (displayable == messagesList) {
			if (command == backCommand) {
				messagesList.deleteAll();
				switchDisplayable(null, getList_Main());
			} else if (command == List.SELECT_COMMAND) {
				list_MessagesAction();
			}else if(command == deleteAllCommand){
				// Clears the stored messages and the screen together.
				RecordDatabase.deleteStore("DBmail");
				messagesList.deleteAll();
				}
			else if(command == refreshCommand){
				params.put("termid", String.valueOf(RecordDatabase.instance.terminalId));
				params.put("login", RecordDatabase.instance.login);
				params.put("pwd",RecordDatabase.instance.password);				
				endpoint = "mail.php/";
				// requestType 4 with updatesLocal true makes run reload this list from the
				// messages stored during parsing.
				updatesLocal = true;
				requestType = 4;
				returnScreen = messagesList;
				switchDisplayable(null, waitScreen);
				worker = new Thread(this);
				worker.start();
			}
		} else if (displayable == providersList) {
			if (command == backCommand) {
				getList_Providers().deleteAll();
				switchDisplayable(null, getList_Categories());
			} else if (command == List.SELECT_COMMAND) {
				list_ProvidersAction();
			}
		} else if (displayable == providersCommList) {
			if (command == backCommand) {
				switchDisplayable(null, getList_CategoriesComm());
			} else if (command == List.SELECT_COMMAND) {
				list_ProvidersCommAction();
			}
		} else if (displayable == reportsList) {
			if (command == backCommand) {
				switchDisplayable(null, getList_Main());
			} else if (command == List.SELECT_COMMAND) {
				list_ReportsAction();
			}
		} else if (displayable == repResultList) {
			if (command == backCommand) {
				repResultList.deleteAll();
				// The result list is dropped but the search form is kept, so the user can change
				// the dates and run the report again.
				repResultList = null;
				switchDisplayable(null, getFrm_ReportSearch());
			} else if (command == List.SELECT_COMMAND) {
				list_RepresultAction();
			}
		} else if (displayable == settingsList) {
			if (command == backCommand) {
				// Dropping the list means it is rebuilt with no selection on the next visit.
				settingsList = null;
				switchDisplayable(null, getList_Main());
			} else if (command == List.SELECT_COMMAND) {
				list_SettingsAction();
			}
		} else if (displayable == splashScreen) {
			if (command == SplashScreen.continueCommand) {
				Initial();
			}
		} else if(displayable == commTextBox){
			if (command == cancelCommand) {
			commTextBox = null;
			switchDisplayable(null, returnScreen);
			}else if(command == saveCommand){
				// The save depends on the path that opened the box. With 1 the value is applied to
				// the group picked in categoriesCommList; with 0 it is applied with group index 0
				// (the "all" entry); with 2 only the operator picked in providersCommList is
				// changed. An empty entry counts as "0".
				if(requestType == 1)
					RecordDatabase.instance.applyCommissionToOperators(commTextBox.getString().trim().length() > 0 ? commTextBox.getString() : "0",categoriesCommList.getSelectedIndex());
				else if(requestType == 0)
					RecordDatabase.instance.applyCommissionToOperators(commTextBox.getString().trim().length() > 0 ? commTextBox.getString() : "0",
										0);
				else if(requestType == 2){
					RecordDatabase.instance.selectOperatorByName(providersCommList.getString(providersCommList.getSelectedIndex()));
					
				RecordDatabase.instance.currentOperator.
					commission = 
								commTextBox.getString().trim().length() > 0 ? 
										Double.parseDouble(commTextBox.getString()) : 0;
				RecordDatabase.instance.updateOperator();
				RecordDatabase.instance.reloadOperators();
				}
				commTextBox = null;
				// returnScreen still points at the list that opened the box, so the alert's OK
				// goes back there.
				getAlert_Info().setString("Комиссия успешно установлено.");
				switchDisplayable(null, getAlert_Info());
			}
		}
	}

	/**
	 * The order of the nine entries must match the indices in list_MainAction.
	 */
	public List getList_Main() {
		if (mainList == null) {
			mainList = new List("Терминус", Choice.IMPLICIT);
			mainList.append("Оплата услуг", getPaymentImage());
			mainList.append("Текущие платежы", getFPaymentImage());
			mainList.append("Поиск платежа", getSearchImage());
			mainList.append("Отчеты", getReportsImage());
			mainList.append("Баланс", getBalanceImage());
			mainList.append("Сообщения", getMailImage());
			mainList.append("Допольнительно", getExtraImage());
			mainList.append("Настройка", getSettingsImage());
			mainList.append("О программе", getInfoImage());
			mainList.addCommand(getExitCommand());
			mainList.setCommandListener(this);
			mainList.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
			mainList.setSelectedFlags(new boolean[] { true, false, false, false,
					false, false, false, false, false });
		}
		return mainList;
	}

	public void list_MainAction() {
		switch (getList_Main().getSelectedIndex()) {
		case 0:
			// Groups are reloaded on each visit, and the first entry is selected when there is
			// one.
			RecordDatabase.instance.loadGroups(getList_Categories(), true);
			if (categoriesList.size() > 0)
				categoriesList.setSelectedIndex(0, true);
			switchDisplayable(null, getList_Categories());
			break;
		case 1:
			// Entries are cleared before loading, because the cached list would otherwise get the
			// payments appended twice.
			getList_CPayments().deleteAll();
			RecordDatabase.instance.loadPayments(getList_CPayments());
			switchDisplayable(null, getList_CPayments());
			break;
		case 2:
			// Report type 1 keeps all three fields of the search form, including the number field.
			reportType = 1;
			getFrm_ReportSearch().setTitle("Поиск платежа");
			switchDisplayable(null, getFrm_ReportSearch());
			break;
		case 3:
			switchDisplayable(null, getList_Reports());
			break;
		case 4:
			{
				params.put("termid", String.valueOf(RecordDatabase.instance.terminalId));
				params.put("login",RecordDatabase.instance.login);
				params.put("pwd", RecordDatabase.instance.password);	
				// Balance uses requestType 5; run appends the reply text to messageForm.
				endpoint = "balance.php";
				updatesLocal = false;
				requestType = 5;
				returnScreen = mainList;
				switchDisplayable(null, waitScreen);
				worker = new Thread(this);
				worker.start();					
			}
			break;
		case 5:
			RecordDatabase.instance.loadMails(getList_Messages());
			switchDisplayable(null, getList_Messages());
			break;
		case 6:
			switchDisplayable(null, getList_Extra());
			break;
		case 7:
			switchDisplayable(null, getList_Settings());
			break;
		case 8:
			switchDisplayable(null, getFrm_Info());
			break;
		}
	}

	public Command getOkCommand() {
		if (okCommand == null) {
			okCommand = new Command("Ок", Command.OK, 0);
		}
		return okCommand;
	}

	public Command getExitCommand() {
		if (exitCommand == null) {
			exitCommand = new Command("Выход", Command.EXIT, 0);
		}
		return exitCommand;
	}

	/**
	 * Each image is loaded once. On IOException the field stays null, the entry is shown without
	 * an icon, and the next call tries to load it again.
	 */
	public Image getFPaymentImage() {
		if (fPaymentImage == null) {
			try {
				fPaymentImage = Image.createImage("/img/fPayment.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fPaymentImage;
	}

	public Image getReportsImage() {
		if (reportsImage == null) {
			try {
				reportsImage = Image.createImage("/img/Reports.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return reportsImage;
	}

	public Image getMailImage() {
		if (mailImage == null) {
			try {
				mailImage = Image.createImage("/img/Mail.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mailImage;
	}

	public Image getPaymentImage() {
		if (paymentImage == null) {
			try {
				paymentImage = Image.createImage("/img/Payment.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return paymentImage;
	}
	
	public Image getBalanceImage() {
		if (balanceImage == null) {
			try {
				balanceImage = Image.createImage("/img/Balance.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return balanceImage;
	}

	public Image getSettingsImage() {
		if (settingsImage == null) {
			try {
				settingsImage = Image.createImage("/img/Settings.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return settingsImage;
	}

	public Image getExtraImage() {
		if (extraImage == null) {
			try {
				extraImage = Image.createImage("/img/Extra.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return extraImage;
	}

	public Image getInfoImage() {
		if (infoImage == null) {
			try {
				infoImage = Image.createImage("/img/Info.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return infoImage;
	}
	
	public List getList_Categories() {
		if (categoriesList == null) {
			categoriesList = new List("Категория", Choice.IMPLICIT);
			categoriesList.addCommand(getBackCommand());
			categoriesList.setCommandListener(this);
			categoriesList.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
		}
		return categoriesList;
	}

	public void list_CategoriesAction() {
		// Index 0 starts a quick payment, and any higher index loads that group's operators with
		// the index passed as the group argument. With no selection (-1) nothing happens.
		if (getList_Categories().getSelectedIndex() > 0) {
			getList_Providers().deleteAll();
			RecordDatabase.instance.loadOperators(getList_Providers(),
					getList_Categories().getSelectedIndex());
			getList_Providers().setTitle(
					getList_Categories().getString(
							getList_Categories().getSelectedIndex()));
			switchDisplayable(null, getList_Providers());
		} else if (getList_Categories().getSelectedIndex() == 0) {
			//Быстрый платеж
			RecordDatabase.instance.currentPayment = new Transaction();
			RecordDatabase.instance.currentPayment.transactionId = generateID();
			isNewPayment = true;
			switchDisplayable(null, getFrm_FPayment());
		}
	}

	public Command getBackCommand() {
		if (backCommand == null) {
			backCommand = new Command("Назад", Command.BACK, 0);
		}
		return backCommand;
	}

	/**
	 * list_ReportsAction matches these labels by their text, so a label change must be made in
	 * both places.
	 */
	public List getList_Reports() {
		if (reportsList == null) {
			reportsList = new List("Отчеты", Choice.IMPLICIT);
			reportsList.append("1. Дневной отчет", null);
			reportsList.append("2. История кассы", null);
			reportsList.append("3. Оборот за период", null);
			reportsList.append("4. История погашения долга", null);
			reportsList.append("5. Отчет по отменам", null);
			reportsList.addCommand(getBackCommand());
			reportsList.setCommandListener(this);
			reportsList.setSelectedFlags(new boolean[] { false, false, false,
					false, false });
		}
		return reportsList;
	}

	public void list_ReportsAction() {
		String reportName = null;
		if ((reportName = getList_Reports().getString(
				getList_Reports().getSelectedIndex())) != null) {
			if (reportName.equals("1. Дневной отчет")) {
				this.reportType = 2;
				getDate_from().setLabel("Выберите дату");
				// Removing item 0 (the number field) leaves [from, to], so delete(1) then removes
				// "to" and leaves only the single date field for the daily report.
				getFrm_ReportSearch().delete(0);
				getFrm_ReportSearch().delete(1);
				// Drops the first two characters, the digit and the dot, from the title.
				getFrm_ReportSearch().setTitle(reportName.substring(2));
				switchDisplayable(null, getFrm_ReportSearch());
			} else if (reportName.equals("2. История кассы")) {
				this.reportType = 3;
				// The other reports keep both date fields and only lose the number field.
				getFrm_ReportSearch().delete(0);
				getFrm_ReportSearch().setTitle(reportName.substring(2));
				switchDisplayable(null, getFrm_ReportSearch());
			} else if (reportName.equals("3. Оборот за период")) {
				this.reportType = 4;
				getFrm_ReportSearch().delete(0);
				getFrm_ReportSearch().setTitle(reportName.substring(2));
				switchDisplayable(null, getFrm_ReportSearch());
			} else if (reportName.equals("4. История погашения долга")) {
				this.reportType = 6;
				getFrm_ReportSearch().delete(0);
				getFrm_ReportSearch().setTitle(reportName.substring(2));
				switchDisplayable(null, getFrm_ReportSearch());
			} else if (reportName.equals("5. Отчет по отменам")) {
				this.reportType = 5;
				getFrm_ReportSearch().delete(0);
				getFrm_ReportSearch().setTitle(reportName.substring(2));
				switchDisplayable(null, getFrm_ReportSearch());
			}
		}
	}

	public Alert getAlert_Info() {
		if (infoAlert == null) {
			// Never times out and has only OK, which goes to returnScreen, so every caller sets
			// returnScreen before showing it.
			infoAlert = new Alert("Сообщение", "Тест", null, AlertType.INFO);
			infoAlert.addCommand(getOkCommand());
			infoAlert.setCommandListener(this);
			infoAlert.setTimeout(Alert.FOREVER);
		}
		return infoAlert;
	}

	public List getList_CPayments() {
		if (cPaymentsList == null) {
			cPaymentsList = new List("Текущие платежи", Choice.IMPLICIT);
			cPaymentsList.addCommand(getBackCommand());
			cPaymentsList.addCommand(getRefreshCommand());
			cPaymentsList.addCommand(getDeleteallCommand());
			cPaymentsList.setCommandListener(this);
		}
		return cPaymentsList;
	}

	public void list_CPaymentsAction() {
		if (getList_CPayments().getSelectedIndex() >= 0) {
			getList_CPayments().getString(
					getList_CPayments().getSelectedIndex());
			// The list index equals the index in the payments array, since loadPayments filled
			// both in the same order.
			RecordDatabase.instance.currentPayment = RecordDatabase.instance.payments[getList_CPayments()
					.getSelectedIndex()] ;
			detailsForm = new Form(
					"Детали",
					new Item[] {
							new StringItem("Номер тел./счета:",
									RecordDatabase.instance.currentPayment.account),
							new StringItem("От клиента:",
									RecordDatabase.instance.currentPayment.amount
											+ " сомон"),
							new StringItem("На счет:",
									RecordDatabase.instance.currentPayment.amountNet
											+ " сомон"),
							new StringItem(
									"Комиссия:",
									RecordDatabase.formatRounded(
											(RecordDatabase.instance.currentPayment.amount
													- RecordDatabase.instance.currentPayment.amountNet),
											2) + " сомон"),
							new StringItem("В у.е:",
									String.valueOf(RecordDatabase.instance.currentPayment.currency)),
							new StringItem("Статус:", RecordDatabase.instance.currentPayment
									.getStatusText()) });
			detailsForm.addCommand(getBackCommand());
			detailsForm.addCommand(getCancelpayCommand());
			detailsForm.setCommandListener(this);
			returnScreen = cPaymentsList;
			// Cancelling is offered only for payments with status 1.
			if(RecordDatabase.instance.currentPayment.status != 1){
				detailsForm.removeCommand(cancelPayCommand);
				}
			switchDisplayable(null, detailsForm);
		}
	}

	public List getList_Settings() {
		if (settingsList == null) {
			// list_SettingsAction matches these labels by their text.
			settingsList = new List("Настройки", Choice.IMPLICIT);
			settingsList.append("1. Параметры", null);
			settingsList.append("2. Авторизация", null);
			settingsList.append("3. Пин код", null);
			settingsList.append("4. Комиссия", null);
			settingsList.append("5. Конфигурация", null);
			settingsList.addCommand(getBackCommand());
			settingsList.setCommandListener(this);
			settingsList.setSelectedFlags(new boolean[] { false, false, false,
					false, false });
		}
		return settingsList;
	}

	public void list_SettingsAction() {
		String menuType = null;
		if ((menuType = getList_Settings().getString(
				getList_Settings().getSelectedIndex())) != null) {
			if (menuType.equals("1. Параметры")) {
				// The fields are prefilled with the stored values before the form is shown.
				getTxtfld_PaymentsCount().setString(RecordDatabase.instance.maxSavedPayments + "");
				getTxtfld_ReportCount().setString(RecordDatabase.instance.pageSize + "");
				switchDisplayable(null, getFrm_Params());
			} else if (menuType.equals("2. Авторизация")) {
				// The exit command is removed when login is opened from settings. The first-run
				// login opened by Initial keeps it.
				getFrm_Login().removeCommand(exitCommand);
				switchDisplayable(null, getFrm_Login());
			}
			else if (menuType.equals("3. Пин код")) {
				switchDisplayable(null, getFrm_ChangePin());
			}
			else if (menuType.equals("4. Комиссия")) {
				// Appended before the groups, so index 0 is the "all" entry that
				// list_CategoriesCommAction handles apart from the others.
				getList_CategoriesComm().append("Все", null);
				RecordDatabase.instance.loadGroups(getList_CategoriesComm(),false);
				switchDisplayable(null, getList_CategoriesComm());
			}
			else if (menuType.equals("5. Конфигурация")) {
				returnScreen = settingsList;
				params.put("login", RecordDatabase.instance.login);
				params.put("termid", String.valueOf(RecordDatabase.instance.terminalId));
				params.put("pwd",  RecordDatabase.instance.password);
				// The three local stores are wiped and the category and provider lists dropped, so
				// they rebuild from the reply. requestType 1 makes run reload the operators
				// afterwards.
				RecordDatabase.deleteStore("DBcurrency");
				RecordDatabase.deleteStore("DBoperator");
				RecordDatabase.deleteStore("DBgroup");
				categoriesList = null;
				providersList = null;
				endpoint = "conf.php/";
				updatesLocal = true;
				requestType = 1;
				switchDisplayable(null, waitScreen);
				worker = new Thread(this);
				worker.start();
			}
		}
	}

	public List getList_Extra() {
		if (extraList == null) {
			extraList = new List("Дополнительно", Choice.IMPLICIT);
			extraList.append("1. Курсы валют", null);
			extraList.append("2. Моб. траффик", null);
			extraList.addCommand(getBackCommand());
			extraList.setCommandListener(this);
			extraList.setSelectedFlags(new boolean[] { false, false });
		}
		return extraList;
	}

	public void list_ExtraAction() {
		String menuType = null;
		if ((menuType = getList_Extra().getString(
				getList_Extra().getSelectedIndex())) != null) {
			if (menuType.equals("1. Курсы валют")) {
				RecordDatabase.instance.showCurrencies(getFrm_Currency());
				switchDisplayable(null, getFrm_Currency());
			} else if (menuType.equals("2. Моб. траффик")) {				
			    getStrTrafficIn().setText(RecordDatabase.instance.formatBytes(RecordDatabase.instance.trafficIn));	
			    getStrTrafficOut().setText(RecordDatabase.instance.formatBytes(RecordDatabase.instance.trafficOut));
			    // The total is the sum of the incoming and outgoing counters.
			    getStrTrafficResult().setText(RecordDatabase.instance.formatBytes(RecordDatabase.instance.trafficIn + RecordDatabase.instance.trafficOut));
			    switchDisplayable(null, getFrm_Traffic());
			}
		}
	}

	public Form getFrm_Login() {
		if (loginForm == null) {
			loginForm = new Form(
					"Авторизация",
					new Item[] { getTxtfld_Terminal(),
							getTxtfld_Login(), getTxtfld_Pass() });
			loginForm.addCommand(getExitCommand());
			loginForm.addCommand(getOkCommand());
			loginForm.addCommand(getBackCommand());
			loginForm.setCommandListener(this);
		}
		return loginForm;
	}

	public List getList_Messages() {
		if (messagesList == null) {
			messagesList = new List("Список сообщений", Choice.IMPLICIT);
			messagesList.addCommand(getBackCommand());
			messagesList.addCommand(getRefreshCommand());
			messagesList.addCommand(getDeleteallCommand());
			messagesList.setCommandListener(this);
		}
		return messagesList;
	}

	public void list_MessagesAction() {
		try {
			if ((getList_Messages().getSelectedIndex()) != -1) {
				getList_Messages().getString(
						getList_Messages().getSelectedIndex());
				// The list index is the index in the mails array. Opening a message marks it read
				// (flag 1), saves it, and swaps its icon to the image named after the flag,
				// /img/m1.png.
				RecordDatabase.instance.currentMail = RecordDatabase.instance.mails[getList_Messages()
						.getSelectedIndex()];
				RecordDatabase.instance.currentMail.flag = 1;
				RecordDatabase.instance.updateMail();
				returnScreen = messagesList;
				messagesList.set(getList_Messages().getSelectedIndex(),
						RecordDatabase.instance.currentMail.title, Image.createImage("/img/m" +
								RecordDatabase.instance.currentMail.flag + ".png"));
				getFrm_Message().append(new StringItem(RecordDatabase.instance.currentMail.title,
						RecordDatabase.instance.currentMail.text));
				// Any exception, such as a missing icon, silently ends the action without showing
				// the message.
				switchDisplayable(null, getFrm_Message());
			}
		} catch (Exception e) {
		}
	}

	public Form getFrm_Info() {
		if (infoForm == null) {
			infoForm = new Form("О программе", new Item[] { getStrInfo() });
			infoForm.addCommand(getBackCommand());
			infoForm.addCommand(getCheckUpdateCommand());
			infoForm.setCommandListener(this);
		}
		return infoForm;
	}

	public Command getCheckUpdateCommand() {
		if (checkUpdateCommand == null) {
			checkUpdateCommand = new Command("Проверить обновление", Command.OK, 0);
		}
		return checkUpdateCommand;
	}

	public StringItem getStrInfo() {
		if (infoText == null) {
			// Built once, so the version and terminal id shown are those from the first time it is
			// opened.
			infoText = new StringItem(
					"",
					"Terminus (TM) Java Терминал. Версия: " + getAppProperty("MIDlet-Version") + ". ID Терминала: "
							+ RecordDatabase.instance.terminalId
							+ " (c) 2011 Терминус. Все права защищены. По всем вопросам обращаться по телефону: (00) 555-01-23",
					StringItem.PLAIN);
		}
		return infoText;
	}

	public TextField getTxtfld_Login() {
		if (loginField == null) {
			loginField = new TextField("Логин:", RecordDatabase.instance.login, 15,
					TextField.ANY);
		}
		return loginField;
	}

	public TextField getTxtfld_Pass() {
		if (passwordField == null) {
			passwordField = new TextField("Пароль:", null, 15, TextField.PASSWORD);
		}
		return passwordField;
	}

	public TextField getTxtfld_Terminal() {
		if (terminalField == null) {
			// Holds at most six digits, and IfLogin accepts only exactly six.
			terminalField = new TextField("№ Терминала:",
					String.valueOf(RecordDatabase.instance.terminalId), 6, TextField.NUMERIC);
		}
		return terminalField;
	}

	public Form getFrm_Pin() {
		if (pinForm == null) {
			pinForm = new Form("Вход", new Item[] { getTxtfld_Pin() });
			pinForm.addCommand(getOkCommand());
			pinForm.addCommand(getExitCommand());
			pinForm.setCommandListener(this);
		}
		return pinForm;
	}

	public void Initial() {
		// The splash screen is dropped before collection. Stored settings lead to the operator
		// reload and the PIN check; with none stored, login is shown.
		splashScreen = null;
		System.gc();

		if (RecordDatabase.instance.loadSettings() == true) {			
				RecordDatabase.instance.reloadOperators();
				HasPin();
		} else
			switchDisplayable(null, getFrm_Login());		
	}

	public void HasPin() {
		// The "-1" marker means no PIN, which goes straight to the main menu.
		if (!"-1".equals(RecordDatabase.instance.pin))
			switchDisplayable(null, getFrm_Pin());
		else
			switchDisplayable(null, getList_Main());
	}

	public TextField getTxtfld_Pin() {
		if (pinField == null) {
			pinField = new TextField("Пин-код:", null, 4, TextField.NUMERIC	| TextField.PASSWORD);
			pinField.setPreferredSize(-1, -1);
		}
		return pinField;
	}

	public void IfLogin() {
		// Accepts only a six-character terminal id and non-empty login and password. The MD5 hex
		// of the password is stored instead of the password, and the login is lowercased. Invalid
		// input does nothing.
		boolean isLoginOk = false;
		if (terminalField.getString().length() == 6 && loginField.getString().length() > 0
				&& passwordField.getString().length() > 0) {
			RecordDatabase.instance.password = getMD5(passwordField.getString());
			RecordDatabase.instance.terminalId = Integer.parseInt(terminalField.getString());
			RecordDatabase.instance.login = loginField.getString().toLowerCase();
			RecordDatabase.instance.saveSettings();
			isLoginOk = true;
		}
		if (isLoginOk) {
			loginField = null;
			passwordField = null;
			terminalField = null;
			loginForm.deleteAll();
			loginForm = null;
			switchDisplayable(null, getList_Main());
		}
	}

	public void CheckPin() {
			// Needs an exact string match; a wrong PIN leaves the form open.
			if (RecordDatabase.instance.pin.equals(pinField.getString())) {
				pinForm.deleteAll();
				pinField = null;
				pinForm = null;
				switchDisplayable(null, getList_Main());
			}
	}

	public TextField getTxtfld_OldPin() {
		if (oldPinField == null) {
			oldPinField = new TextField("Старый код:", null, 4, TextField.NUMERIC
					| TextField.PASSWORD);
		}
		return oldPinField;
	}

	public TextField getTxtfld_NewPin() {
		if (newPinField == null) {
			newPinField = new TextField("Новый код:", null, 4, TextField.NUMERIC
					| TextField.PASSWORD);
		}
		return newPinField;
	}

	public Form getFrm_ChangePin() {
		if (changePinForm == null) {
			changePinForm = new Form("Пин-код", new Item[] { getTxtfld_OldPin(),
					getTxtfld_NewPin() });
			changePinForm.addCommand(getOkCommand());
			changePinForm.addCommand(getBackCommand());
			changePinForm.setCommandListener(this);
			// With no PIN set, the old-code field is removed from the form, leaving only the
			// new-code field.
			if ("-1".equals(RecordDatabase.instance.pin))
				changePinForm.delete(0);
		}
		return changePinForm;
	}

	public Form getFrm_FPayment() {
		if (fPaymentForm == null) {
			// The item listener lets itemStateChanged find the operator from the typed number and
			// recompute the amounts as the user types.
			fPaymentForm = new Form(
					"Быстрый платеж",
					new Item[] { getStr_Operator(), getTxtfld_fAccount(),
							getTxtfld_fSum(), getStr_fComm(), getStr_fUSD(),
							getStr_fCurrency() });
			fPaymentForm.addCommand(getBackCommand());
			fPaymentForm.addCommand(getPayCommand());
			fPaymentForm.addCommand(getBalanceCommand());
			fPaymentForm.setCommandListener(this);
			fPaymentForm.setItemStateListener(this);
		}
		return fPaymentForm;
	}

	public TextField getTxtfld_fAccount() {
		if (fAccountField == null) {
			// Starts numeric with nine characters; itemStateChanged changes both once an operator
			// is found.
			fAccountField = new TextField("Номер тел./счета:","", 9,
					TextField.NUMERIC);
			fAccountField.setLayout(Item.LAYOUT_DEFAULT);
			fAccountField.setPreferredSize(-1, -1);
		}
		return fAccountField;
	}

	public TextField getTxtfld_fSum() {
		if (fSumField == null) {
			fSumField = new TextField("Принято(сомон):", null, 10,
					TextField.DECIMAL);
		}
		return fSumField;
	}

	public Command getPayCommand() {
		if (payCommand == null) {
			payCommand = new Command("Отправить", Command.OK, 0);
		}
		return payCommand;
	}

	public StringItem getStr_fComm() {
		if (fCommItem == null) {
			fCommItem = new StringItem("С учетом комисси:", "0");
		}
		return fCommItem;
	}

	public StringItem getStr_fUSD() {
		if (fUsdItem == null) {
			fUsdItem = new StringItem("В USD:", "0");
		}
		return fUsdItem;
	}

	public StringItem getStr_fCurrency() {
		if (fCurrencyItem == null) {
			fCurrencyItem = new StringItem("Курс:", "");
		}
		return fCurrencyItem;
	}

	public SplashScreen getSplashScreen() {
		if (splashScreen == null) {
			// Built once; Initial clears the field after the continue command.
			splashScreen = new SplashScreen(getDisplay());
			splashScreen.setTitle("splashScreen");
			splashScreen.setCommandListener(this);
			splashScreen.setFullScreenMode(true);
			splashScreen.startAfter(2000);
		}
		return splashScreen;
	}

	public List getList_Providers() {
		if (providersList == null) {
			providersList = new List("Категория", Choice.IMPLICIT);
			providersList.addCommand(getBackCommand());
			providersList.setCommandListener(this);
		}
		return providersList;
	}

	public void list_ProvidersAction() {
		// The operator is picked by its displayed name and a new payment is created before
		// getFrm_Payment runs. This order matters because the form's items read currentOperator
		// when they are built.
		String operator = getList_Providers().getString(
				getList_Providers().getSelectedIndex());
		RecordDatabase.instance.selectOperatorByName(operator);
		// Новый платеж
		RecordDatabase.instance.currentPayment = new Transaction();
		RecordDatabase.instance.currentPayment.transactionId = generateID();
		RecordDatabase.instance.currentPayment.serviceId = RecordDatabase.instance.currentOperator.code;
		if (!RecordDatabase.instance.currentOperator.balanceEnabled)
			getFrm_Payment().removeCommand(getBalanceCommand());
		// The operator's limits are applied to the account field, and its single prefix is put at
		// position 0.
		if (RecordDatabase.instance.currentOperator.numericOnly)
			getTxtfld_pAccount().setConstraints(TextField.NUMERIC);
		if (RecordDatabase.instance.currentOperator.getSinglePrefix() != null)
			getTxtfld_pAccount().insert(RecordDatabase.instance.currentOperator.getSinglePrefix(), 0);
		getTxtfld_pAccount().setMaxSize(RecordDatabase.instance.currentOperator.maxLength);
		isNewPayment = false;
		switchDisplayable(null, getFrm_Payment());
	}

	public Form getFrm_Payment() {
		if (paymentForm == null) {
			paymentForm = new Form(
					"Платеж",
					new Item[] { getStr_pOperator(), getTxtfld_pAccount(),
							getTxtfldSum(), getStrPComm(),
							getStrPUSD(),getStrCurr() });

			paymentForm.addCommand(getPayCommand());
			paymentForm.addCommand(getBackCommand());
			paymentForm.addCommand(getBalanceCommand());
			paymentForm.setCommandListener(this);
			paymentForm.setItemStateListener(this);
		}
		return paymentForm;
	}

	public StringItem getStrPUSD() {
		if (pUsdItem == null) {
			// The label comes from currentMail.text. parseResponse stores currency records in
			// Message objects, so currentMail holds the currency here.
			pUsdItem = new StringItem("В " + RecordDatabase.instance.currentMail.text + ":", "0");
		}
		return pUsdItem;
	}

	public Command getBalanceCommand() {
		if (balanceCommand == null) {
			balanceCommand = new Command("Баланс", Command.HELP, 0);
		}
		return balanceCommand;
	}

	public Form getFrm_Message() {
		if (messageForm == null) {
			// One form is reused for balance, message and update replies. Callers append to it,
			// and the OK or back handler clears it.
			messageForm = new Form("Сообщение", new Item[] {});
			messageForm.addCommand(getOkCommand());
			messageForm.setCommandListener(this);
		}
		return messageForm;
	}

	public StringItem getStr_PaymentInfoOperator() {
		if (paymentInfoOperatorItem == null) {
			// These items take the operator and payment at creation; getFrm_PaymentInfo refreshes
			// their texts on every call.
			paymentInfoOperatorItem = new StringItem("Оператор:",
					RecordDatabase.instance.currentOperator.name, Item.PLAIN);
		}
		return paymentInfoOperatorItem;
	}

	public StringItem getStr_PaymentInfoNumber() {
		if (paymentInfoNumberItem == null) {
			paymentInfoNumberItem = new StringItem(RecordDatabase.instance.currentOperator.inputLabel,
					RecordDatabase.instance.currentPayment.account);
		}
		return paymentInfoNumberItem;
	}

	public StringItem getStr_PaymentInfoProvsum() {
		if (paymentInfoSumItem == null) {
			paymentInfoSumItem = new StringItem("Сумма:", RecordDatabase.formatRounded(
					RecordDatabase.instance.currentPayment.amountNet, 2));
		}
		return paymentInfoSumItem;
	}

	public Command getCancelCommand() {
		if (cancelCommand == null) {
			cancelCommand = new Command("Отмена", Command.CANCEL, 0);
		}
		return cancelCommand;
	}

	public Form getFrm_PaymentInfo() {
		if (paymentInfoForm == null) {
			paymentInfoForm = new Form("Платеж", new Item[] {
					getStr_PaymentInfo(), getStr_PaymentInfoOperator(),
					getStr_PaymentInfoNumber(), getStr_PaymentInfoProvsum() });
			paymentInfoForm.addCommand(getCancelCommand());
			paymentInfoForm.addCommand(getPayCommand());
			paymentInfoForm.setCommandListener(this);
		}
		// Refreshed every time, because the cached form may still hold the previous payment's
		// values.
		getStr_PaymentInfoOperator().setText(RecordDatabase.instance.currentOperator.name);
		getStr_PaymentInfoNumber().setLabel(RecordDatabase.instance.currentOperator.inputLabel);
		getStr_PaymentInfoNumber().setText(RecordDatabase.instance.currentPayment.account);
		getStr_PaymentInfoProvsum().setText(RecordDatabase.formatRounded(RecordDatabase.instance.currentPayment.amountNet, 2));
		return paymentInfoForm;
	}

	public StringItem getStr_PaymentInfo() {
		if (paymentInfoText == null) {
			paymentInfoText = new StringItem("", "Отправить платеж ?");
		}
		return paymentInfoText;
	}

	public Alert getAlert_Payment() {
		if (paymentAlert == null) {
			paymentAlert = new Alert("Сообщение");
			paymentAlert.addCommand(getYesCommand());
			paymentAlert.addCommand(getNoCommand());
			paymentAlert.setCommandListener(this);
			paymentAlert.setTimeout(Alert.FOREVER);
		}
		return paymentAlert;
	}

	public Command getYesCommand() {
		if (yesCommand == null) {
			yesCommand = new Command("Да", Command.OK, 0);
		}
		return yesCommand;
	}

	public Command getNoCommand() {
		if (noCommand == null) {
			noCommand = new Command("Нет", Command.CANCEL, 0);
		}
		return noCommand;
	}

	public Command getRefreshCommand() {
		if (refreshCommand == null) {
			refreshCommand = new Command("Обновить", Command.ITEM, 0);
		}
		return refreshCommand;
	}

	public Command getCancelpayCommand() {
		if (cancelPayCommand == null) {
			cancelPayCommand = new Command("Отменить", Command.ITEM, 0);
		}
		return cancelPayCommand;
	}

	public TextField getTxtfld_pAccount() {
		if (pAccountField == null) {
			// The label comes from the operator's input label. Length 9 and any text apply until
			// list_ProvidersAction sets the operator's limits.
			pAccountField = new TextField(RecordDatabase.instance.currentOperator.inputLabel, "",
					9, TextField.ANY);
		}
		return pAccountField;
	}

	public StringItem getStrPComm() {
		if (pCommItem == null) {
			// The commission percent is fixed into the label when the item is built, which is why
			// handlers drop the item between operators.
			pCommItem = new StringItem("С уч. комисси "
					+ RecordDatabase.instance.currentOperator.commission + "%:", "0", Item.PLAIN);
		}
		return pCommItem;
	}

	public StringItem getStrCurr() {
		if (currencyItem == null) {
			currencyItem = new StringItem("Курс:", String.valueOf(RecordDatabase.instance.currentMail.rate));
		}
		return currencyItem;
	}

	public TextField getTxtfldSum() {
		if (sumField == null) {
			sumField = new TextField("Принято(Сомон):", null, 10,
					TextField.DECIMAL);
		}
		return sumField;
	}

	public Command getDeleteallCommand() {
		if (deleteAllCommand == null) {
			deleteAllCommand = new Command("Удалить все", Command.ITEM, 2);
		}
		return deleteAllCommand;
	}

	public Alert getAlert_CancelPay() {
		if (cancelPayAlert == null) {
			cancelPayAlert = new Alert("Сообщение",
					"Действительно хотите отменить платеж ?", null,
					AlertType.CONFIRMATION);
			cancelPayAlert.addCommand(getYesCommand());
			cancelPayAlert.addCommand(getNoCommand());
			cancelPayAlert.setCommandListener(this);
			cancelPayAlert.setTimeout(Alert.FOREVER);
		}
		return cancelPayAlert;
	}

	public Alert getAlert_Error() {
		if (errorAlert == null) {
			// Its OK uses goBack, returning to the screen that raised the error.
			errorAlert = new Alert("alert");
			errorAlert.addCommand(getOkCommand());
			errorAlert.setCommandListener(this);
			errorAlert.setTimeout(Alert.FOREVER);
		}
		return errorAlert;
	}

	public Form getFrm_Currency() {
		if (currencyForm == null) {
			currencyForm = new Form("Курсы валют");
			currencyForm.addCommand(getBackCommand());
			currencyForm.addCommand(getRefreshCommand());
			currencyForm.setCommandListener(this);
		}
		return currencyForm;
	}

	public Image getSearchImage() {
		if (searchImage == null) {
			try {
				searchImage = Image.createImage("/img/Search.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return searchImage;
	}

	public List getList_Represult() {
		if (repResultList == null) {
			repResultList = new List("Результат", Choice.IMPLICIT);
			repResultList.addCommand(getBackCommand());
			repResultList.setCommandListener(this);
		}
		return repResultList;
	}

	public void list_RepresultAction() {		
		if (getList_Represult().getSelectedIndex() >= 0) {			
			// The row index is the slot that addReport filled in payments.
			RecordDatabase.instance.currentPayment = RecordDatabase.instance.payments[getList_Represult()
					.getSelectedIndex()];
		
			// Search, daily and cancellation rows show payment details, with cancel offered only
			// for status 1.
			if (reportType == 1| reportType == 2 | reportType == 5) {
				detailsForm = new Form(
						"Детали",
						new Item[] {
								new StringItem("Номер тел./счета:",
										RecordDatabase.instance.currentPayment.account),
								new StringItem("От клиента:",
										RecordDatabase.instance.currentPayment.amount
												+ " сомон"),
								new StringItem("На счет:",
										RecordDatabase.instance.currentPayment.amountNet
												+ " сомон"),
								new StringItem(
										"Комиссия:",
										RecordDatabase.formatRounded(
												(RecordDatabase.instance.currentPayment.amount
														- RecordDatabase.instance.currentPayment.amountNet),
												2) + " сомон"),
								new StringItem("Дата проведения:", RecordDatabase.instance.currentPayment.transactionId),
								new StringItem("В у.е:",
										String.valueOf(RecordDatabase.instance.currentPayment.currency)),
								new StringItem("Статус:", RecordDatabase.instance.currentPayment
										.getStatusText()) });
				detailsForm.addCommand(getBackCommand());
				detailsForm.addCommand(getCancelpayCommand());
				detailsForm.setCommandListener(this);
				if(RecordDatabase.instance.currentPayment.status != 1){
					detailsForm.removeCommand(cancelPayCommand);
					}
				}
		 else if(reportType == 4 ){
				detailsForm = new Form(
						"Детали",
						new Item[] {
								new StringItem("Оператор:",
										RecordDatabase.instance.currentPayment.account),
								new StringItem("От клиента:",
										RecordDatabase.instance.currentPayment.amount
												+ " сомон"),
								new StringItem("На счет:",
										RecordDatabase.instance.currentPayment.amountNet
												+ " сомон"),
								new StringItem(
										"Комиссия:",
										RecordDatabase.formatRounded(
												(RecordDatabase.instance.currentPayment.amount
														- RecordDatabase.instance.currentPayment.amountNet),
												2) + " сомон"),
								new StringItem("В у.е:",
										String.valueOf(RecordDatabase.instance.currentPayment.currency)),
								new StringItem("Количество:",
										String.valueOf(RecordDatabase.instance.currentPayment.status)) });
																
				detailsForm.addCommand(getBackCommand());
				detailsForm.setCommandListener(this);
					}
					else if (reportType == 3 | reportType == 6) {						
						detailsForm = new Form(
								"Детали",
								new Item[] {
										new StringItem("Вид операции:",
												RecordDatabase.instance.currentPayment.errorText),
										new StringItem("Дата:",
												RecordDatabase.instance.currentPayment.transactionId),
										new StringItem("От кого:",
												RecordDatabase.instance.currentPayment.paymentId),
										new StringItem("Кому:",
												RecordDatabase.instance.currentPayment.account),
										new StringItem("Сумма:",
												RecordDatabase.instance.currentPayment.amount
														+ " сомон") });
						
				detailsForm.addCommand(getBackCommand());								
				detailsForm.setCommandListener(this);
					}
			
				
		switchDisplayable(null, detailsForm);
		getList_Represult().getString(getList_Represult().getSelectedIndex());
			}
		}
	

	public Form getFrm_ReportSearch() {
		if (reportSearchForm == null) {
			// Item positions matter: list_ReportsAction deletes by index, with 0 for the number
			// field and then the date fields.
			reportSearchForm = new Form("Поиск платежа", new Item[] {
					getTxtfld_Search(), getDate_from(), getDate_to() });
			reportSearchForm.addCommand(getBackCommand());
			reportSearchForm.addCommand(getOkCommand());
			reportSearchForm.setCommandListener(this);
		}
		return reportSearchForm;
	}

	public Alert getAlert_Exit() {
		if (exitAlert == null) {
			exitAlert = new Alert("Подтверждение",
					"Действительно хотите выйти ?", null, null);
			exitAlert.addCommand(getYesCommand());
			exitAlert.addCommand(getNoCommand());
			exitAlert.setCommandListener(this);
			exitAlert.setTimeout(Alert.FOREVER);
		}
		return exitAlert;
	}

	public List getList_CategoriesComm() {
		if (categoriesCommList == null) {
			categoriesCommList = new List("Категория", Choice.IMPLICIT);
			categoriesCommList.addCommand(getBackCommand());
			categoriesCommList.setCommandListener(this);
		}
		return categoriesCommList;
	}

	public void list_CategoriesCommAction() {
		// Picking a group lists its operators after an "all" entry at index 0 and sets requestType
		// 1, which means group-wide. Picking "all" opens the commission box at once with
		// requestType 0.
		if (getList_CategoriesComm().getSelectedIndex() > 0) {
			getList_ProvidersComm().deleteAll();
			getList_ProvidersComm().append("Все", null);
			RecordDatabase.instance.loadOperators(getList_ProvidersComm(),
					getList_CategoriesComm().getSelectedIndex());
			getList_ProvidersComm().setTitle(
					getList_CategoriesComm().getString(
							getList_CategoriesComm().getSelectedIndex()));
			requestType = 1;
			switchDisplayable(null, getList_ProvidersComm());
		} else {
			requestType = 0;
			returnScreen = categoriesCommList;
			switchDisplayable(null, getTxtfld_Comm());
		}
	}

	public StringItem getStr_Operator() {
		if (fOperatorItem == null) {
			fOperatorItem = new StringItem("Оператор:", null);
		}
		return fOperatorItem;
	}

	public Command getSaveCommand() {
		if (saveCommand == null) {
			saveCommand = new Command("Сохранить", Command.OK, 0);
		}
		return saveCommand;
	}

	public StringItem getStr_pOperator() {
		if (pOperatorItem == null) {
			pOperatorItem = new StringItem("Оператор:",
					RecordDatabase.instance.currentOperator.name);
		}
		return pOperatorItem;
	}

	public TextField getTxtfld_Search() {
		if (searchField == null) {
			searchField = new TextField("Номер тел./счета", null, 15,
					TextField.NUMERIC);
		}
		return searchField;
	}

	public DateField getDate_from() {
		if (dateFromField == null) {
			dateFromField = new DateField("Период с:", DateField.DATE);
			dateFromField.setDate(new Date(System.currentTimeMillis()));
		}
		return dateFromField;
	}

	public DateField getDate_to() {
		if (dateToField == null) {
			dateToField = new DateField("по:", DateField.DATE);
			dateToField.setDate(new Date(System.currentTimeMillis()));
		}
		return dateToField;
	}

	public List getList_ProvidersComm() {
		if (providersCommList == null) {
			providersCommList = new List("list", Choice.IMPLICIT);
			providersCommList.addCommand(getBackCommand());
			providersCommList.setCommandListener(this);
		}
		return providersCommList;
	}

	public void list_ProvidersCommAction() {
		returnScreen = providersCommList;
		getList_ProvidersComm().getString(
				getList_ProvidersComm().getSelectedIndex());
		// Index 0 ("all") keeps the group-wide mode 1; any operator row sets mode 2 for that
		// single operator.
		if(providersCommList.getSelectedIndex() > 0){
			requestType = 2;
			switchDisplayable(null, getTxtfld_Comm());
		}
		else{
			requestType = 1;
			switchDisplayable(null, getTxtfld_Comm());
		}
	}

	public TextBox getTxtfld_Comm() {
		if (commTextBox == null) {
			// Accepts up to four characters of decimal input.
			commTextBox = new TextBox("Комиссия", null, 4, TextField.DECIMAL);
			commTextBox.addCommand(getSaveCommand());
			commTextBox.addCommand(getCancelCommand());
			commTextBox.setCommandListener(this);
		}
		return commTextBox;
	}

	public Form getFrm_Params() {
		if (paramsForm == null) {
			paramsForm = new Form("Параметры", new Item[] {
					getTxtfld_PaymentsCount(), getTxtfld_ReportCount() });
			paramsForm.addCommand(getBackCommand());
			paramsForm.addCommand(getSaveCommand());
			paramsForm.setCommandListener(this);
		}
		return paramsForm;
	}

	public TextField getTxtfld_PaymentsCount() {
		if (paymentsCountField == null) {
			// Three numeric characters allow values up to 999.
			paymentsCountField = new TextField("Кол. записей  в текуших пл.", "100", 3,
					TextField.NUMERIC);
		}
		return paymentsCountField;
	}

	public TextField getTxtfld_ReportCount() {
		if (reportCountField == null) {
			reportCountField = new TextField("Кол. записей в отчетах.", "100", 3,
					TextField.NUMERIC);
		}
		return reportCountField;
	}

	public Command getUpdateCommand() {
		if (updateCommand == null) {
			updateCommand = new Command("Обновить", Command.OK, 0);
		}
		return updateCommand;
	}

	public Form getFrm_Traffic() {
		if (trafficForm == null) {
			trafficForm = new Form("Моб. траффик",new Item[] {getStrTrafficIn(), getStrTrafficOut(),getStrTrafficResult() });		
			trafficForm.addCommand(getBackCommand());
			trafficForm.addCommand(getResetCommand());
			trafficForm.setCommandListener(this);
		}
		return trafficForm;
	}

	public StringItem getStrTrafficIn() {
		if (trafficInItem == null) {
			trafficInItem = new StringItem("Входяший:", null);
		}
		return trafficInItem;
	}

	public StringItem getStrTrafficOut() {
		if (trafficOutItem == null) {
			trafficOutItem = new StringItem("Исходяший:", null);
		}
		return trafficOutItem;
	}

	public StringItem getStrTrafficResult() {
		if (trafficResultItem == null) {
			trafficResultItem = new StringItem("Итого:", null);
		}
		return trafficResultItem;
	}

	public Command getResetCommand() {
		if (resetCommand == null) {
			resetCommand = new Command("Сбросить",Command.OK, 0);
		}
		return resetCommand;
 	} 

	public Display getDisplay(){
		return Display.getDisplay (this);
	}

	public void exitMIDlet() {		 
		// The null screen skips history recording before the MIDlet tells the platform it has
		// ended.
		switchDisplayable(null, null);
		destroyApp(true);
		notifyDestroyed();
	}
	
	public void startApp(){
		if (paused) {
				resumeMIDlet();
			} else {			
				// On the first start an empty details form with back and cancel commands exists
				// before any payment is opened. A resume leaves all screens as they were.
				detailsForm = new Form("Детали", new Item[] {});				
				detailsForm.addCommand(getBackCommand());
				detailsForm.addCommand(getCancelpayCommand());
				detailsForm.setCommandListener(this);
				startMIDlet();
			}
		paused = false;
	}
		
	public void pauseApp(){
		paused = true;
		}

	public void destroyApp(boolean unconditional) {
		}
	
	public String getMD5(String string) {	
		Md5Digest md = new Md5Digest();
		md.update(string);
		// Returns the digest as a hex string from Md5Digest. IfLogin and the payment signature
		// both use it.
		return md.hexDigest();		
	}  

	public void run() {
		if (sendRequest()) {
			// Called after each successful request, once sendRequest has added to trafficIn and
			// trafficOut.
			RecordDatabase.instance.flushSettings();
			if (updatesLocal && requestOk) {
				// Configuration, currency and mail replies redraw their screen and then fall
				// through to the info alert showing result. Payment refresh and reports return by
				// themselves. Any other local update shows nothing.
				if (requestType == 1) {
					// Конфигурация
					RecordDatabase.instance.reloadOperators();
				} else if (requestType == 7) {
					// Обновить
					RecordDatabase.instance.markPayments(params);
					cPaymentsList.deleteAll();
					RecordDatabase.instance.loadPayments(cPaymentsList);
					getAlert_Info().setString("Платежи успешно обновлены");
					switchDisplayable(null, getAlert_Info());
					return;
				} else if (requestType == 2) {
					// Курсы валют
					currencyForm.deleteAll();
					RecordDatabase.instance.showCurrencies(currencyForm);
				} else if (requestType == 4) {
					// Сообщения
					messagesList.deleteAll();
					RecordDatabase.instance.loadMails(messagesList);
				} else if (requestType == 6) {
					// The rows were already appended by addReport during parsing, so only the list
					// is shown here.
					switchDisplayable(null, getList_Represult());
					return;
				} else {
					return;
				}
			} else if (requestOk) {
				if (2 == requestType) {
					// The reply text is followed by the currency word and the question; the yes
					// and no handlers save the payment.
					getAlert_Payment().setString(result + " сомон." + "Хотите создать новый платеж ?");
					switchDisplayable(null, getAlert_Payment());
					return;
				} else if (4 == requestType) {
					if (RecordDatabase.instance.currentPayment != null) {
						// Status 3 and icon 3 mark the payment as cancelled, both in the store and
						// in the selected row of the list it was opened from.
						RecordDatabase.instance.currentPayment.status = 3;						
						RecordDatabase.instance.updatePayment();						
						if (returnScreen == getList_CPayments()) {
							cPaymentsList.set(cPaymentsList.getSelectedIndex(),
									RecordDatabase.instance.currentPayment.account,
									RecordDatabase.instance.loadIcon(3));
						} else if (returnScreen == getList_Represult()) {
							repResultList.set(repResultList.getSelectedIndex(),
									RecordDatabase.instance.currentPayment.account,
									RecordDatabase.instance.loadIcon(3));
						}
						// The first character of the reply message is dropped before it is shown.
						getAlert_Info().setString(result.substring(1));						
						switchDisplayable(null, getAlert_Info());						
						return;
					}
				} else if (5 == requestType) {
					// Баланс
					getFrm_Message().setTitle("Сообщение");
					getFrm_Message().append(result);
					switchDisplayable(null, getFrm_Message());
					return;
				} else if (12 == requestType) {
					getFrm_Message().setTitle("Баланс");
					getFrm_Message().append(result);
					switchDisplayable(null, getFrm_Message());
					return;							
				} else if (9 == requestType) {
					getFrm_Message().append(result);
					// Swaps OK for back and update; the messageForm back handler restores OK.
					getFrm_Message().removeCommand(okCommand);
					getFrm_Message().addCommand(backCommand);
					getFrm_Message().addCommand(getUpdateCommand());
					switchDisplayable(null,getFrm_Message());
					return;
				}
				return;
			}
		} 		
		// Failed requests land here, together with the redraw cases above, and show result; the
		// alert's OK goes to returnScreen.
		getAlert_Info().setString(result);
		switchDisplayable(null, getAlert_Info());
	}
	
	private boolean sendRequest() {
		  requestOk = false;
	        HttpConnection connection = null;
	        OutputStream os = null;	  
	        try {	        	
	        		// Builds the URL from the shared endpoint and posts params as form-encoded
	        		// text. The result is requestOk, which only parseResponse can set to true.
	        		connection = (HttpConnection) Connector.open(baseUrl + endpoint);
	          	  connection.setRequestMethod(HttpConnection.POST);
	        	  byte[] requestBody = getEncodedParams().getBytes();
	              int rl = requestBody.length;
	              connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
	              connection.setRequestProperty("Accept-Charset", "UTF-8;q=0.7,*;q=0.7");
	              connection.setRequestProperty("Connection", "close");	        	
	              // Outgoing traffic is counted before sending, so a request that fails later
	              // still adds its size.
	              RecordDatabase.instance.trafficOut += requestBody.length;	              
	              os = connection.openOutputStream();
	              for (int i = 0; i < rl; i++) {
	            		os.write(requestBody[i]);	            	 
	                    }

	              if (connection.getResponseCode() == HttpConnection.HTTP_OK){	            	  
	            	  xmlParser = new XmlParser();
	            	  responseReader = new InputStreamReader(connection.openInputStream(), "UTF-8");

	            	  // With no declared length, the whole reply is read into a buffer first.
	            	  // Traffic counts characters, and result briefly holds the raw body until
	            	  // parseResponse replaces it.
	            	  if(connection.getLength() == -1){
	            		  StringBuffer tmpBuf = new StringBuffer();
	            		  int c;
	            		  while((c = responseReader.read()) != -1 )
		                    tmpBuf.append((char)c);
	            		  
	            		  RecordDatabase.instance.trafficIn += tmpBuf.length();	            		  
	            		  result = tmpBuf.toString();
	                      	xmlParser.parse(new ByteArrayInputStream(result.getBytes("utf-8")), "utf-8"); }
	            	  else{
	            		  // With a known length, that length is added to the counter and the
	            		  // parser reads the stream directly.
	            		  RecordDatabase.instance.trafficIn += connection.getLength();	            		  
	            		  	xmlParser.parse(responseReader);			            		  
	                      	}
	                      	parseResponse();	            	  
			
				} else{
					// Any status other than 200 gives the service-unavailable message without
					// parsing.
					requestOk = false;
					result = "Сервис временно не доступен.Повторите позже.";
					} 
	              }	 
			    catch (IOException e) {	            	
				requestOk = false;
				result = "Ошибка связи, проверьте параметры интернет";
			 	}
			   catch (SecurityException e) {				
				requestOk = false;
				result = "Отказано в подключении";
			 	}
			    catch (ResponseFormatException e) {				
				requestOk = false;
				result = "Ошибка при обработке ответа.";}
			    finally{
	                	// A failure while closing overrides the outcome, so even a parsed success
	                	// returns false with the connection error.
	                	try {
			    			   	if (os != null)
			                    os.close();
			            
			            	   if (responseReader != null)
			                     responseReader.close();
			            
			            	   if (connection != null)
			                     connection.close();
	                	}catch (IOException ioe) {	            	
	                		requestOk = false;
	                		result = "Ошибка связи, проверьте параметры интернет";
	                		} 
	                	}
	        return requestOk;
	}
	
	
    private boolean parseResponse(){
    	try {	
    		// Reads events until next() returns 1. Each check below acts only when the event type
    		// is 2 and the element name matches, so one reply can carry any mix of result,
    		// payment, group, message, operator, currency, update and report elements.
    		while (xmlParser.next() != 1){
    			if((xmlParser.getEventType() == 2) && ("r".equals(xmlParser.getName()))){
    				result =  xmlParser.getAttribute("", "m");    
    				// The mail count is kept unchanged when the attribute is absent.
    				RecordDatabase.instance.mailCount = xmlParser.getAttribute("", "mc")==null ? RecordDatabase.instance.mailCount :xmlParser.getAttribute("", "mc");
    				requestOk = "0".equals(xmlParser.getAttribute("", "s")) ? true : false;
    				if(xmlParser.getAttribute("", "tc")!=null)
    					RecordDatabase.instance.recordCount = Integer.parseInt(xmlParser.getAttribute("", "tc"));
    				if(xmlParser.getAttribute("", "ts1")!=null)
    					Double.parseDouble((xmlParser.getAttribute("", "ts1")));
    				if(xmlParser.getAttribute("", "ts2")!=null)
    					Double.parseDouble((xmlParser.getAttribute("", "ts2")));
    				if(xmlParser.getAttribute("", "ts3")!=null)
    					Double.parseDouble((xmlParser.getAttribute("", "ts3")));
    				if(xmlParser.getAttribute("", "ts4")!=null)
    					Double.parseDouble((xmlParser.getAttribute("", "ts4")));		
    				}
    			if(xmlParser.getEventType() == 2 && "cp".equals(xmlParser.getName()))
    				RecordDatabase.instance.currentPayment.paymentId = xmlParser.getAttribute("", "pi");
    			if((xmlParser.getEventType() == 2) && ("p".equals(xmlParser.getName())))
    				params.put(xmlParser.getAttribute("", "pi"), xmlParser.getAttribute("", "s")+xmlParser.getAttribute("", "m"));
    			if((xmlParser.getEventType() == 2) && ("g".equals(xmlParser.getName())))
    				RecordDatabase.instance.addGroup(
    								xmlParser.getAttribute("", "n"),
    								xmlParser.getAttribute("", "id"));
    			if((xmlParser.getEventType() == 2) && ("m".equals(xmlParser.getName()))){ 
    				RecordDatabase.instance.currentMail = new Message();    		
    				RecordDatabase.instance.currentMail.title = xmlParser.getAttribute("", "s");
    				RecordDatabase.instance.currentMail.text = xmlParser.getAttribute("", "m");
    				RecordDatabase.instance.currentMail.flag = 0;
    				RecordDatabase.instance.saveMail();
    				}
    			if((xmlParser.getEventType() == 2) && ("o".equals(xmlParser.getName()))){
    				// Every operator attribute is required here, because any missing numeric value
    				// makes the parse throw and ends the loop.
    				RecordDatabase.instance.currentOperator = new Operator();
    				RecordDatabase.instance.currentOperator.code = Integer.parseInt(xmlParser.getAttribute("", "id"));
    				RecordDatabase.instance.currentOperator.name = xmlParser.getAttribute("", "n");
    				RecordDatabase.instance.currentOperator.groupId = Integer.parseInt(xmlParser.getAttribute("", "gid"));
    				RecordDatabase.instance.currentOperator.numericOnly = "1".equals(xmlParser.getAttribute("", "in")) ? true : false;
    				RecordDatabase.instance.currentOperator.minAmount = Double.parseDouble((xmlParser.getAttribute("", "pmi")));
    				RecordDatabase.instance.currentOperator.maxAmount = Double.parseDouble((xmlParser.getAttribute("", "pma")));
    				RecordDatabase.instance.currentOperator.minLength = Integer.parseInt(xmlParser.getAttribute("", "mil"));
    				RecordDatabase.instance.currentOperator.maxLength = Integer.parseInt(xmlParser.getAttribute("", "mal"));
    				RecordDatabase.instance.currentOperator.balanceEnabled = "1".equals(xmlParser.getAttribute("", "ibc")) ? true : false;
    				RecordDatabase.instance.currentOperator.currencyId = Integer.parseInt(xmlParser.getAttribute("", "cid"));
    				RecordDatabase.instance.currentOperator.prefixList = xmlParser.getAttribute("", "p");
    				RecordDatabase.instance.currentOperator.quickPayment = "1".equals(xmlParser.getAttribute("", "fg")) ? true : false;
    				RecordDatabase.instance.currentOperator.commission = Double.parseDouble(xmlParser.getAttribute("", "com"));
    				RecordDatabase.instance.currentOperator.rank = Integer.parseInt(xmlParser.getAttribute("", "s"));
    				RecordDatabase.instance.currentOperator.inputLabel = xmlParser.getAttribute("", "i");
    				RecordDatabase.instance.currentOperator.cancelMode = Integer.parseInt(xmlParser.getAttribute("", "c"));
    				RecordDatabase.instance.insertOperator();
    			}
    			if((xmlParser.getEventType() == 2) && ("c".equals(xmlParser.getName()))){ 
    				// Currency records reuse Message: flag takes the id, title the name, text the
    				// code, and rate the value.
    				RecordDatabase.instance.currentMail = new Message();    		
    				RecordDatabase.instance.currentMail.flag = Integer.parseInt(xmlParser.getAttribute("", "id"));
    				RecordDatabase.instance.currentMail.title = xmlParser.getAttribute("", "n");
    				RecordDatabase.instance.currentMail.text = xmlParser.getAttribute("", "cc");
    				RecordDatabase.instance.currentMail.rate = Double.parseDouble(xmlParser.getAttribute("", "v"));
    				RecordDatabase.instance.saveCurrency();
    				}
    			if((xmlParser.getEventType() == 2) && ("u".equals(xmlParser.getName())))
    				endpoint = xmlParser.getAttribute("", "url");
    			if((xmlParser.getEventType() == 2) && ("rr".equals(xmlParser.getName()))){ 
    				// Each report row becomes a new Transaction with only the attributes present
    				// set, and addReport files it.
    				RecordDatabase.instance.currentPayment = new Transaction();    		
    				if(xmlParser.getAttribute("", "r1") !=null) 
    					RecordDatabase.instance.currentPayment.account =  xmlParser.getAttribute("", "r1");
    				if(xmlParser.getAttribute("", "r2") !=null) 
    					RecordDatabase.instance.currentPayment.amount = Double.parseDouble(xmlParser.getAttribute("", "r2"));
    				if(xmlParser.getAttribute("", "r3") !=null)
    					RecordDatabase.instance.currentPayment.amountNet = Double.parseDouble(xmlParser.getAttribute("", "r3"));
    				if(xmlParser.getAttribute("", "r8") !=null)
    					RecordDatabase.instance.currentPayment.currency = Double.parseDouble(xmlParser.getAttribute("", "r8"));
    				if(xmlParser.getAttribute("", "r4") !=null)
    					RecordDatabase.instance.currentPayment.transactionId = xmlParser.getAttribute("", "r4");
    				if(xmlParser.getAttribute("", "r5") !=null) 
    					RecordDatabase.instance.currentPayment.paymentId = xmlParser.getAttribute("", "r5");
    				if(xmlParser.getAttribute("", "r6") !=null)
    					RecordDatabase.instance.currentPayment.errorText=xmlParser.getAttribute("", "r6");
    				if(xmlParser.getAttribute("", "r7") !=null)
    					RecordDatabase.instance.currentPayment.serviceId=Integer.parseInt(xmlParser.getAttribute("", "r7"));
    				if(xmlParser.getAttribute("", "st")!=null)
    					RecordDatabase.instance.currentPayment.status=Integer.parseInt(xmlParser.getAttribute("", "st"));
    				addReport();
    				}
    			}	
    		// The reader is closed and cleared here, so sendRequest's finally block skips it.
    		responseReader.close();
    		responseReader = null;    		  		    		    		
    		xmlParser = null;
		} catch (Exception e) {
			e.printStackTrace();
		} 					
	return requestOk;		
    	}
   
public String getEncodedParams() {
	// Every pair gets a leading "&", so {login=ab} becomes "&login=ab"; the Hashtable decides the
	// pair order. Entries with a null key or value are skipped, values are URL-encoded, and the
	// table is emptied for the next request.
	StringBuffer encodedParams = new StringBuffer();	
	Enumeration keysenum = params.keys();
	while(keysenum.hasMoreElements()) {	
        String key = (String) keysenum.nextElement();
        Object value = params.get(key);
        if (value != null && key != null)
        encodedParams.append("&").append(key).append("=").append(UrlEncoder.encode(value.toString()));
    }	
	params.clear();
	return encodedParams.toString();
}

public String generateID(){
	calendar = Calendar.getInstance();
	// The stamp is the minutes since the epoch followed by the seconds formatted with width 2.
	// Each digit d is then replaced by 9-d. For example, minutes 27000000 and seconds 42 give
	// "2700000042", which becomes "7299999957".
	String stamp = String.valueOf(calendar.getTime().getTime() / 60000) + NumberFormatter.format(calendar.get(Calendar.SECOND), 2);	
	String id = null;
	final int idLength = stamp.length();
	
 	for (int i = 0; i < idLength; i++) {
		if (id == null) 
			id = String.valueOf(9 - (stamp.charAt(i) - '0'));			
		else 
			id += String.valueOf(9 - (stamp.charAt(i) - '0'));			
				}
 	return id;
}

public void itemStateChanged(Item item) {
	if(item== getTxtfldSum()){
		// An empty sum counts as 0. setPaymentAmount recomputes the current payment, and the form
		// shows its amountNet and currency.
		RecordDatabase.instance.setPaymentAmount(sumField.getString() != null && sumField.getString().length() > 0 ? 
												Double.parseDouble(sumField.getString()) : 0);
		getStrPComm().setText(String.valueOf(RecordDatabase.instance.currentPayment.amountNet));
		getStrPUSD().setText(String.valueOf(RecordDatabase.instance.currentPayment.currency));
	}
	if(item== getTxtfld_fSum()){
		RecordDatabase.instance.setPaymentAmount(getTxtfld_fSum().getString() != null && getTxtfld_fSum().getString().length() > 0 ? 
				Double.parseDouble(getTxtfld_fSum().getString()) : 0);
		getStr_fComm().setText(String.valueOf(RecordDatabase.instance.currentPayment.amountNet));
		getStr_fUSD().setText(String.valueOf(RecordDatabase.instance.currentPayment.currency));
	}
	if(item== getTxtfld_fAccount()){		
		// Each edit of the number looks up the operator from the typed text and reloads the
		// currencies, which updates currentMail for the labels below.
		RecordDatabase.instance.selectOperator(getTxtfld_fAccount().getString());
		RecordDatabase.instance.reloadCurrencies();	
		if (RecordDatabase.instance.currentOperator != null) {
			if(RecordDatabase.instance.currentOperator.balanceEnabled){				
				getFrm_FPayment().addCommand(getBalanceCommand());
			}
			// The field follows the operator's maximum length. Non-numeric operators allow any
			// text in the field.
			if(getTxtfld_fAccount().getMaxSize() != RecordDatabase.instance.currentOperator.maxLength )
				getTxtfld_fAccount().setMaxSize(RecordDatabase.instance.currentOperator.maxLength);
			if(!RecordDatabase.instance.currentOperator.numericOnly)
				getTxtfld_fAccount().setConstraints(TextField.ANY);
			getStr_fComm().setLabel("С уч. комисси " + RecordDatabase.instance.currentOperator.commission + "%:");
			getStr_fUSD().setLabel("В "+RecordDatabase.instance.currentMail.text);
			getStr_fCurrency().setText(String.valueOf(RecordDatabase.instance.currentMail.rate));
			getStr_Operator().setText(RecordDatabase.instance.currentOperator.name);
			// The amounts are recomputed so the shown values use the new operator's commission and
			// currency.
			RecordDatabase.instance.setPaymentAmount(getTxtfld_fSum() != null&&getTxtfld_fSum().getString().length() > 0 ? 
					Double.parseDouble(getTxtfld_fSum().getString()) : 0);
			getStr_fComm().setText(String.valueOf(RecordDatabase.instance.currentPayment.amountNet));
			getStr_fUSD().setText(String.valueOf(RecordDatabase.instance.currentPayment.currency));
		} 
		else {
			// With no matching operator, the balance command and the operator labels are reset
			// while the amount is still recomputed.
			getFrm_FPayment().removeCommand(getBalanceCommand());
			getStr_fComm().setLabel("С уч. комисси:");
			getStr_fUSD().setLabel("В USD");
			getStr_fCurrency().setText("0");
			getStr_Operator().setText("...");
			RecordDatabase.instance.setPaymentAmount(getTxtfld_fSum().getString() != null && getTxtfld_fSum().getString().length() > 0 ? 
							Double.parseDouble(getTxtfld_fSum().getString()) : 0);
		}		
	}		
}

public boolean validateNumber(){
	// Rejects a missing, empty or shorter-than-minimum number, then checks its prefix; each
	// failure shows an error alert and returns false.
	if (((RecordDatabase.instance.currentPayment.account) == null) ||
		(((RecordDatabase.instance.currentPayment.account).length()) == 0) ||
		((RecordDatabase.instance.currentPayment.account).length()) < RecordDatabase.instance.currentOperator.minLength) {
		getAlert_Error().setString("Неверная длина номера");
		switchDisplayable(null, getAlert_Error());
		return false;
	}
	else {
	if (!isCorrectPrefix(RecordDatabase.instance.currentOperator, RecordDatabase.instance.currentPayment.account)) {
		getAlert_Error().setString("Номер не принадлежит оператору");
		switchDisplayable(null, getAlert_Error());
		return false;
	}
	return true;
	}
}

  private boolean isCorrectPrefix(Operator operator, String account) {
	// An operator without prefixes accepts any number. Otherwise any listed prefix is enough; for
	// example, prefixes {"90", "91"} accept "915000000".
	if (operator.prefixes == null
			|| (operator.prefixes.length == 0))
    return true;
	
	for (int i = operator.prefixes.length - 1; i >= 0; i--) {
		if (account.startsWith(operator.prefixes[i]))
        return true;
 		}
	return false;
	      }

public boolean checkMoney(){
	// Bounds are inclusive on amountNet. For example, with minimum 1 and maximum 5000, 0.5 fails
	// and 1 passes.
	if(RecordDatabase.instance.currentPayment.amountNet <  RecordDatabase.instance.currentOperator.minAmount || (RecordDatabase.instance.currentPayment.amountNet >
									RecordDatabase.instance.currentOperator.maxAmount)){
					getAlert_Error().setString("Сумма меньше или больше чем положено.");
					switchDisplayable(null, getAlert_Error());
					return false;
			}
		else 
			return true;
}

public String GetDate(Date date){
	// Moves the shared calendar to the given date and joins day, month and year with dots,
	// unpadded. The month is zero-based in Calendar, hence the +1, so day 5 of month index 2 gives
	// "5.3." followed by the year.
	calendar.setTime(date);
	return calendar.get(Calendar.DAY_OF_MONTH)+"."+(calendar.get(Calendar.MONTH)+1)+"."+calendar.get(Calendar.YEAR);
}

public String getDate(){
	// Reads the current time into six fields, each formatted by NumberFormatter with the given
	// width, and joins them as day.month.year hour:minute:second.
	calendar = Calendar.getInstance();
	int day = calendar.get(Calendar.DAY_OF_MONTH);
	int month = calendar.get(Calendar.MONTH) + 1;
	int year = calendar.get(Calendar.YEAR);
	int hour = calendar.get(Calendar.HOUR_OF_DAY);
	int minute = calendar.get(Calendar.MINUTE);
	int second = calendar.get(Calendar.SECOND);
	String [] args = new String[] {
			NumberFormatter.format(day, 2),
			NumberFormatter.format(month, 2), NumberFormatter.format(year, 4),
			NumberFormatter.format(hour, 2), NumberFormatter.format(minute, 2),
			NumberFormatter.format(second, 2) };

	return MessageFormatter.format("{0}.{1}.{2} {3}:{4}:{5}", args);
	}

public void addReport(){	
	// Both branches store the row at reportIndex and append a list row reading account, two
	// spaces, then amountNet in brackets. Every report except turnover (type 4) also gets a status
	// icon. currentPayment is cleared after each row so the next "rr" element starts fresh.
	if((reportType == 1 | reportType == 2 | reportType == 5 | reportType == 6 | reportType == 3)){
	RecordDatabase.instance.payments[reportIndex] = RecordDatabase.instance.currentPayment;
	reportIndex++;
	getList_Represult().append(new StringBuffer(
			RecordDatabase.instance.currentPayment.account).append("  [").append(
					RecordDatabase.instance.currentPayment.amountNet).append("]").toString(),
			RecordDatabase.instance.loadIcon(
					RecordDatabase.instance.currentPayment.status));	
	RecordDatabase.instance.currentPayment = null;
	}else{
		RecordDatabase.instance.payments[reportIndex] = RecordDatabase.instance.currentPayment;
		reportIndex++;
		getList_Represult().append(new StringBuffer(
				RecordDatabase.instance.currentPayment.account).append("  [").append(
						RecordDatabase.instance.currentPayment.amountNet).append("]").toString(),null);	
		RecordDatabase.instance.currentPayment = null;
	}
}
}
