/*
 * Runs a payment-terminal MIDlet. onMessage receives every UI event name and, through one long
 * chain of string comparisons, loads XML screens, updates the shared TerminalStore.instance, or
 * queues a server request. Requests follow a fixed order: a handler fills the params table,
 * ProcessURLN adds the terminal credentials, shows a progress popup and starts a ResponseThread,
 * and sendRequest posts the url-encoded table, which empties it, then reads the reply. XML replies
 * are walked by parseResponse, which writes operators, groups, mail, currencies, totals and report
 * rows into the store. The report screens take their default dates from one shared Calendar field,
 * and currentScreen is the screen that overlays held in scr close back to.
 */
package Quadelix;

import ISIMUI.core.ISIMMIDlet;
import ISIMUI.core.UIManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.Md5Digest;
import unnamed.DataModel;
import unnamed.TextLabel;
import unnamed.Attributes;
import unnamed.InputField;
import unnamed.MessageFormatter;
import unnamed.Desktop;
import unnamed.ResponseFormatException;
import unnamed.Frame;
import unnamed.Popup;
import unnamed.Screen;
import unnamed.RadioButton;
import unnamed.RichText;
import unnamed.NumberFormatter;
import unnamed.XmlParser;

/**
 * Acts both as the MIDlet and as the frame pushed onto the desktop, so the UI framework delivers
 * screen events to onMessage here.
 */
public class frmMain extends ISIMMIDlet implements Frame 
{	
	/**
	 * Main screen the user returns to. showMainScreen, close, backR and SaveAndDelete show it
	 * again after an overlay, so it must be set before those events arrive; onAdded sets it at
	 * start-up.
	 */
	private Screen currentScreen=null;	
	/**
	 * Overlay screen for results, messages, saved payments and settings, opened above
	 * currentScreen. close, backR and SaveAndNew hide it, and rtn shows it again.
	 */
	public Screen scr;	
	/**
	 * Form fields of the next request. Handlers put into it, ProcessURLN adds termid, login and
	 * pwd, and getEncodedParams empties it while building the body. parseResponse also puts the
	 * results of p tags here.
	 */
	public Hashtable params=new Hashtable();	
	/**
	 * Reply text after sendRequest: the raw body, the m attribute of an r tag, or a fixed error
	 * message when the connection or the parsing failed.
	 */
	public String result=null;
	/**
	 * Last popup shown. Each prompt replaces it, and ProcessURLN stores the progress popup here.
	 */
	public Popup pop;
	/**
	 * Shared calendar whose fields give the default dates on report screens and the fallback
	 * values in Validate, GetDate and getSecondDate. generateID, getDate, updateDate, askSearch
	 * and onAdded set it to now, while compareDate leaves it at the time it compared.
	 */
	private Calendar calendar;
	/**
	 * Radio button last focused on a report screen. Its value becomes the t field of report
	 * requests, and 1 is sent when nothing has been chosen.
	 */
	private RadioButton selectedRadio;
	/**
	 * Outcome of the last sendRequest. It is reset to false at the start and set true only by a
	 * 200 reply without XML parsing, or by an r tag whose s attribute is 0.
	 */
	private boolean requestSucceeded;
  /**
   * Created per request when parseXml is set, and set to null once parseResponse reaches the end
   * of the document.
   */
  private XmlParser xmlParser;
  
	/**
	 * Kept as a field so the finally block of sendRequest can close it.
	 */
	private InputStreamReader responseReader;
		
  	/**
  	 * All set-up happens in onAdded, once the frame is on the desktop.
  	 */
  	public frmMain(){
		
	}
  	
  /**
   * Dispatches an event name with its arguments. Inside this method params is the argument array
   * and this.params the request table. Most handled events return false at once. Events with no
   * match, and a few handled ones without their own return, reach the final return true.
   */
  public boolean onMessage(Object event, Object[] params){
    	// Lets a shortcut key activate the element that has focus on the main screen.
    	if("selectItem".equals(event)){
    		if(this.currentScreen.getFocusManager().getFocused()!=null){
    			this.currentScreen.getFocusManager().getFocused().activate();
    		} return false;    		
    	} 
    	// Quick payment: starts a fresh PaymentData with a new transaction id and no operator, so
    	// findOp later picks the operator from the number's prefix. Without a loaded provider
    	// list, a message asks the user to update the configuration instead.
    	if("fPayment".equals(event)){
    		if(TerminalStore.instance.providers!=null){
    			TerminalStore.instance.payment=new PaymentData();
    			TerminalStore.instance.payment.transactionId=generateID();
    			TerminalStore.instance.quickPayment=true;
    			TerminalStore.instance.setOperator(null);
    			this.currentScreen=UIManager.loadScreen("payment.xml",TerminalStore.instance.payment);    			
    			this.currentScreen.show();
    		} else {
    			this.pop=UIManager.showMessage("Пожалуйста обновите конфигурацию");
    		} return false;    		
    	}
    	// Opens the group list. A null providers list means no configuration has been downloaded
    	// yet.
    	if("Payment".equals(event)){
    		if(TerminalStore.instance.providers!=null){
    			TerminalStore.instance.loadGroups(true); 			
    			UIManager.loadScreen("group.xml",TerminalStore.instance).show();
    		} else {
    			this.pop=UIManager.showMessage("Пожалуйста обновите конфигурацию");
    		} return false;    		
    	}     	
    	// Marks the news mail as read (flag 1), persists it and reloads the mail list. There is no
    	// return here, so the chain goes on and ends with true.
    	if("askInfoClose".equals(event)){
    		TerminalStore.instance.newsMail.flag=1;
    		TerminalStore.instance.updateNewsMail();
    		TerminalStore.instance.reloadMail();
    		
    	}
  	    // Builds the payment request from the current PaymentData, converting the three sums and
  	    // the service id to text.
  	    if("send".equals(event)){
  	    	this.params.put("account",TerminalStore.instance.payment.phoneNumber);
  	    	this.params.put("trnid",TerminalStore.instance.payment.transactionId);
  	    	this.params.put("amount",String.valueOf(TerminalStore.instance.payment.paySum));
  	    	this.params.put("amountnet",String.valueOf(TerminalStore.instance.payment.providerSum));
  	    	this.params.put("curr",String.valueOf(TerminalStore.instance.payment.usdSum));
  	    	this.params.put("srvid",String.valueOf(TerminalStore.instance.payment.serviceId));
  	    	// The sign is the MD5 hex of the terminal id, phone number and transaction id joined
  	    	// with a fixed suffix. It is computed from the same number and id that are sent in
  	    	// account and trnid.
  	    	this.params.put("sign",getMD5(String.valueOf(TerminalStore.instance.terminalId)+
  	    			TerminalStore.instance.payment.phoneNumber+
  	    			TerminalStore.instance.payment.transactionId+"j"));  	    	
  	    	// The action code is the first event argument; the confirm prompts below fire send(21)
  	    	// and send(22).
  	    	this.ProcessURLN("pay.php/",null,Integer.parseInt(params[0].toString()),true);
  	    	return false; 
  	    }
  	    // Offers to defer the payment only when the number and the amount range pass the store's
  	    // checks. Confirming fires sendtodelayedpayment.
  	    if("askDPayment".equals(event)){
  	    	if(TerminalStore.instance.checkNumber(TerminalStore.instance.payment.phoneNumber) && TerminalStore.instance.isAmountInRange()){
  	    		this.pop=UIManager.showMessage("Хотите отложить платеж ?",784,"sendtodelayedpayment",null);
  	    		this.pop.getSoftKey().setAttribute("shortcuts","fire");
  	    	} return false;    		
    	}
  	    // Asks to confirm sending after the number and amount-limit checks. The prompt names
  	    // send(21) and askDPayment as its two actions.
  	    if("askSend".equals(event)){
  	    	if(TerminalStore.instance.checkNumber(TerminalStore.instance.payment.phoneNumber) && TerminalStore.instance.checkAmountLimits()){
  	    		this.pop=UIManager.showMessage("Отправить платеж ?",1296,"send(21)","askDPayment");
  	    		this.pop.getSoftKey().setAttribute("shortcuts","fire");
  	    	} return false;    		
    	}
  	    // Sends a deferred payment picked from the list. The chosen PaymentData becomes current
  	    // before the prompt, so send reads its fields.
  	    if("askSendD".equals(event)){
  	    	if((params.length>0)&&(params[0]!=null)){
  	    		TerminalStore.instance.payment=(PaymentData)params[0];
  	    		this.pop=UIManager.showMessage("Хотите отправить платеж ?",784,"send(22)",null);
  	    		this.pop.getSoftKey().setAttribute("shortcuts","fire");
  	    	} return false;    		
    	}  	    
  	    // Stamps the payment with the local time from getDate, saves it and clears the provider. A
  	    // quick payment returns to the main menu, and a group payment returns to the operator
  	    // list.
  	    if("SaveAndClose".equals(event)){
  	    	TerminalStore.instance.payment.createdDate=getDate();
  	    	TerminalStore.instance.savePayment();
  	    	TerminalStore.instance.provider=null;
  	    	if(TerminalStore.instance.quickPayment) {
  	    		TerminalStore.instance.quickPayment=false;
  	    		this.showMainScreen();
  	    	} else {
  	    		showOperatorScreen();
  	    	} return false;    		
    	}
  	    // Saves the payment and starts the next one at once. A quick payment drops the operator,
  	    // while a group payment keeps the same provider, so only the number and sum need entering
  	    // again.
  	    if("SaveAndNew".equals(event)){
  	    	TerminalStore.instance.payment.createdDate=getDate();
  	    	TerminalStore.instance.savePayment();
  	    	if(TerminalStore.instance.quickPayment) {
  	    		TerminalStore.instance.payment=new PaymentData();
  	    		TerminalStore.instance.payment.transactionId=generateID();
  	    		TerminalStore.instance.setOperator(null);
  	    	} else {
  	    		TerminalStore.instance.payment=new PaymentData();
  	    		TerminalStore.instance.payment.transactionId=generateID();
  	    		TerminalStore.instance.setOperator(TerminalStore.instance.provider);
  	    	}
  	    	// scr is hidden and currentScreen is replaced by a fresh payment screen, because the
  	    	// old screen is bound to the PaymentData that was just saved.
  	    	this.scr.hide();
  	    	this.currentScreen.dispose();
  	    	this.currentScreen=UIManager.loadScreen("payment.xml",TerminalStore.instance.payment);
  	    	this.currentScreen.show(); 	    	
  	    	return false;    		
    	}
  	    // Stores the payment as deferred, then reopens an empty payment form using the same
  	    // operator rule as SaveAndNew.
  	    if("sendtodelayedpayment".equals(event)){  	    	  	    
  	    	TerminalStore.instance.saveDpayment();
  	    	if(TerminalStore.instance.quickPayment) {
  	    		TerminalStore.instance.payment=new PaymentData();
  	    		TerminalStore.instance.payment.transactionId=generateID();
  	    		TerminalStore.instance.setOperator(null);
  	    	} else {
  	    		TerminalStore.instance.payment=new PaymentData();
  	    		TerminalStore.instance.payment.transactionId=generateID();
  	    		TerminalStore.instance.setOperator(TerminalStore.instance.provider);
  	    	}
  	    	this.currentScreen.dispose();
  	    	this.currentScreen=UIManager.loadScreen("payment.xml",TerminalStore.instance.payment);
  	    	this.currentScreen.show(); 
  	    	return false;  
  	    }
  	    // Moves a deferred payment to the saved list. It is removed from the deferred store first,
  	    // then stamped and saved, and the view returns to currentScreen.
  	    if("SaveAndDelete".equals(event)){
  	    	TerminalStore.instance.removeDpayment();
  	    	TerminalStore.instance.payment.createdDate=getDate();
  	    	TerminalStore.instance.savePayment();
  	    	scr.hide();
  	    	this.currentScreen.show(); 
  	    	return false;  
  	    }
  	    // Zeroes both counters and notifies the three traffic bindings so the traffic screen
  	    // redraws.
  	    if("cleartraffic".equals(event)){
  	    	TerminalStore.instance.trafficIn=0;
  	    	TerminalStore.instance.trafficOut=0;
  	    	TerminalStore.instance.notifyChange("trafficin");
  	    	TerminalStore.instance.notifyChange("trafficout");
  	    	TerminalStore.instance.notifyChange("trafficall");
  	    	return false;    		
    	}
  	    // Asks the server for the status of the one payment given as argument. Without an
  	    // argument, a message says there is nothing to update.
  	    if("checkNumber".equals(event)){
  	    	if((params!=null)&&(params.length>0)){
  	    		TerminalStore.instance.payment=(PaymentData)params[0];
  	    		this.params.put("payid",TerminalStore.instance.payment.paymentId);
  	    		this.ProcessURLN("check.php/", null, 3, true);
  	    		
  	    	} else {
  	    		this.pop=UIManager.showMessage("Нет платежей к обновлению");
  	    		this.pop.getSoftKey().setAttribute("shortcuts","fire");
  	    	} 
  	    	return false; 
  	    }
  	    // Sends the same status request for all stored payments, with the ids from getPaymentIds
  	    // in a single payid field.
  	    if("checkAll".equals(event)){
  	    	if((TerminalStore.instance.getCount("payments")>0)&&
  	    			(TerminalStore.instance.getPaymentIds()!=null)){
  	    		this.params.put("payid",TerminalStore.instance.getPaymentIds());
  	    		this.ProcessURLN("check.php/", null, 3, true);
  	    		
  	    		
  	    	} else {
  	    		this.pop=UIManager.showMessage("Нет платежей к обновлению");  	    		
  	    		this.pop.getSoftKey().setAttribute("shortcuts","fire");
  	    	} return false;
    	}
  	    
  	    // Runs as the number is typed: it stores the number and refreshes the cBalanceenb and
  	    // dpayenb bindings. In quick mode the operator is picked from the number's prefix, so both
  	    // bindings are refreshed again after the pick. In group mode, provider code 98 also
  	    // refreshes the mask binding.
  	    if("findOp".equals(event)){
  	    	TerminalStore.instance.payment.phoneNumber=params[0].toString();   
  	    	TerminalStore.instance.payment.refresh("cBalanceenb");
    		TerminalStore.instance.payment.refresh("dpayenb");
  	    	if(TerminalStore.instance.quickPayment){
	    	  	TerminalStore.instance.selectOperatorByPrefix(params[0].toString());
	    	  	TerminalStore.instance.payment.refresh("cBalanceenb");
	    		TerminalStore.instance.payment.refresh("dpayenb");
  	    	} if(!TerminalStore.instance.quickPayment){
  	    		if((TerminalStore.instance.provider!=null)&&
  	    		(TerminalStore.instance.provider.code==98)){
  	    			TerminalStore.instance.payment.refresh("mask");
  	    		}
  	    	} return false;     		
    	}
  	    
  	    // Joins the whole and fractional input fields into one amount. Whole 12 and fraction 5
  	    // give "12.05", since a single digit gets a leading zero, and fraction 50 gives "12.50".
  	    // An empty whole part becomes "0", and an empty fraction adds nothing.
  	    if("calc".equals(event)){
  	    	String pay="0";
  	    	String pro="";
  	    	if((((InputField)currentScreen.findById("txtPaysums")).getText()!=null)&&
  	    			(((InputField)currentScreen.findById("txtPaysums")).getText().length()!=0)) {
  	    		pay=((InputField)currentScreen.findById("txtPaysums")).getText();
  	    	}  
  	    	if((((InputField)currentScreen.findById("txtPaysumd")).getText()!=null)&&
  	    			(((InputField)currentScreen.findById("txtPaysumd")).getText().length()!=0)){ 
  	    		if(((InputField)currentScreen.findById("txtPaysumd")).getText().length()==1){
	  	    		pro=".0"+((InputField)currentScreen.findById("txtPaysumd")).getText();
	  	    	} else {
	  	    		pro="."+((InputField)currentScreen.findById("txtPaysumd")).getText();
	  	    	}  	    		
  	    	} 
  	    	TerminalStore.instance.updateFromAmount(pay+pro);
  	    	return false; 
  	    } 
  	   // Recomputes the other sums from the paid amount. Null or empty input counts as 0 and any
  	   // exception is swallowed; with no return, the chain ends with true.
  	   if("calcpay".equals(event)){
  		 try{
  		    TerminalStore.instance.updateFromAmount((params[0]==null)||
  				 (params[0].toString().length()<=0)?"0":params[0].toString());
  		    
  	     } catch(Exception ex){} 
  		  
  	   }
  	   // Same recalculation, starting from the provider sum.
  	   if("calcprov".equals(event)){
 		 try{
 		    TerminalStore.instance.updateFromProviderSum((params[0]==null)||
 				 (params[0].toString().length()<=0)?"0":params[0].toString());
 		    
 	     }catch(Exception ex){} 
 		  
 	   }
  	   // Same recalculation, starting from the currency sum.
  	   if("calcusd".equals(event)){
 		 try{
 		    TerminalStore.instance.updateFromUsdSum((params[0]==null)||
 				 (params[0].toString().length()<=0)?"0":params[0].toString()); 
 		    
 	     }catch(Exception ex){} 
 		     		  
 	   }
  	   // Requests the account balance only for a number the store accepts. The service id selects
  	   // the operator the balance is asked of.
  	   if("cbalance".equals(event)){
  		    if(TerminalStore.instance.checkNumber(TerminalStore.instance.payment.phoneNumber)){
  		    	this.params.put("account",TerminalStore.instance.payment.phoneNumber);
	    	  	this.params.put("srvid",String.valueOf(TerminalStore.instance.payment.serviceId));
	    	  	this.ProcessURLN("accountinfo.php/",null,5,true); 
  		    } return false;      		  
 	   }     	    
  	    // Group code 0 goes straight to a quick payment. Other groups load their operators and
  	    // open the operator list, titled with the group name.
  	    if("showOperators".equals(event)){
  	    	if((params.length>0)&&(params[0]!=null)){
  	    		TerminalStore.instance.group=(ListItem)params[0];
  	    		if(TerminalStore.instance.group.code==0){
  	    			TerminalStore.instance.payment=new PaymentData();
  	    			TerminalStore.instance.payment.transactionId=generateID();
  	    			TerminalStore.instance.quickPayment=true;
  	    			TerminalStore.instance.setOperator(null);
  	    			this.currentScreen=UIManager.loadScreen("payment.xml",TerminalStore.instance.payment); 
  	    			this.currentScreen.show();
  	    		} else {
	  	    		TerminalStore.instance.loadGroupOperators();  	    		  	    		  	    		
	  	    		this.currentScreen=UIManager.loadScreen("operator.xml",TerminalStore.instance); 
	  	    		this.currentScreen.setTitle(TerminalStore.instance.group.name);
	  	    		this.currentScreen.show();
  	    		}
  	    	} return false;    		
    	}   	    
  	    // Starts a payment for the chosen provider in group mode, with a new transaction id.
  	    if("goPay".equals(event)){
  	    	if((params.length>0)&&(params[0]!=null)){
  	    		TerminalStore.instance.quickPayment=false;
  	    		TerminalStore.instance.payment=new PaymentData();
  	    		TerminalStore.instance.payment.transactionId=generateID();
	    		TerminalStore.instance.setOperator((Provider)params[0]);
	    		this.currentScreen=UIManager.loadScreen("payment.xml",TerminalStore.instance.payment);   	    		
	    		this.currentScreen.show();
  	    	} return false;    		
    	} 	    	    
  	    // An optional argument names a list to clear before going back to the main menu.
  	    if("backMain".equals(event)){
  	    	if((params!=null)&&(params.length>0)&&(params[0]!=null)){
  	    		TerminalStore.instance.clearList(params[0].toString());
  	    	} this.showMainScreen();
  	    	return false;    		
    	}  	    
  	    
  	    // Leaves the payment form without saving. Both the payment and the provider are cleared
  	    // before going back the same way SaveAndClose does.
  	    if("return".equals(event)){
  	    	TerminalStore.instance.payment=null;
  	    	TerminalStore.instance.provider=null;
  	    	if(TerminalStore.instance.quickPayment) {
  	    		TerminalStore.instance.quickPayment=false;
  	    		this.showMainScreen();
  	    	} else {
  	    		showOperatorScreen();
  	    	} 
  	    	return false;  
  	    }  	        	    
  	    
  	  // Saved payments open in scr, so close and backR return to currentScreen.
  	  if("cPayment".equals(event)){
		if(TerminalStore.instance.providers!=null){
			TerminalStore.instance.loadPayments();
			this.scr=UIManager.loadScreen("cPayment.xml",TerminalStore.instance);
			this.scr.show();
		} else {
			this.pop=UIManager.showMessage("Пожалуйста обновите конфигурацию");
		} return false;    		
	}
    // Stores the chosen payment first, because delete acts on TerminalStore.instance.payment.
    if("askDelete".equals(event)){
  		if(params.length>0){
  			TerminalStore.instance.payment=(PaymentData)params[0];
	  		this.pop=UIManager.showMessage("Хотите удалить платеж ?",784,"delete",null);
	  		this.pop.getSoftKey().setAttribute("shortcuts","fire");
  		} return false;    		
  	}	
    // Clears the current payment after deleting it, so a repeated delete event finds null and does
    // nothing.
    if("delete".equals(event)){
    	if(TerminalStore.instance.payment!=null){
    		TerminalStore.instance.deletePayment(TerminalStore.instance.payment);
    		TerminalStore.instance.payment=null;
    	}    	
  		return false;
	}
    if("askClear".equals(event)){    		
  		this.pop=UIManager.showMessage("Хотите удалить все платежы ?",784,"clearPayments",null);
  		this.pop.getSoftKey().setAttribute("shortcuts","fire");
  		return false;    		
  	}
    // Empties the saved payments. The count and total are reset and their bindings notified, then
    // the record store itself is deleted.
    if("clearPayments".equals(event)){    		
  		TerminalStore.instance.recordCount=0;
  		TerminalStore.instance.clearList("payments");
  		TerminalStore.instance.total1=0.0;
  		TerminalStore.instance.notifyChange("tc");
  		TerminalStore.instance.notifyChange("ts1");
  		TerminalStore.instance.notifyChange("hasPayments");
  		TerminalStore.instance.deleteStore("DBpayments");
  		return false;    		
  	}	
    if("dPayment".equals(event)){    		
  		TerminalStore.instance.loadDpayments();
  		this.currentScreen=UIManager.loadScreen("dpayment.xml",TerminalStore.instance);
	    this.currentScreen.show();
  		return false;    		
  	}
    // Stores the chosen deferred payment as current, so that Ddelete removes it.
    if("askDDelete".equals(event)){
  		if((params.length>0)&&(params[0]!=null)){
  			TerminalStore.instance.payment=(PaymentData)params[0];
	  		this.pop=UIManager.showMessage("Хотите удалить платеж ?",784,"Ddelete",null);
	  		this.pop.getSoftKey().setAttribute("shortcuts","fire");
  		} return false;    		
  	}	
    if("Ddelete".equals(event)){
    	if(TerminalStore.instance.payment!=null){
    		TerminalStore.instance.removeDpayment();    	
    	}    	
  		return false;
	}
    if("askDClear".equals(event)){    		
  		this.pop=UIManager.showMessage("Хотите удалить все платежы ?",784,"clearDPayments",null);
  		this.pop.getSoftKey().setAttribute("shortcuts","fire");
  		return false;    		
  	}
    // Deletes the deferred store and list and refreshes the hasDPayments binding.
    if("clearDPayments".equals(event)){    		 		
  		TerminalStore.instance.deleteStore("DBdpayments");
  		TerminalStore.instance.clearList("dpayments");
  		TerminalStore.instance.notifyChange("hasDPayments");
  		return false;    		
  	}	  
    if("Reports".equals(event)){
    	this.currentScreen=UIManager.loadScreen("reports.xml",null);    	
    	this.currentScreen.show();
    	return false;  
    }
    // Goes back to the main menu without its own return, so the chain ends with true.
    if("returnR".equals(event)){
    	this.showMainScreen();
    } 
    // Resets the shared calendar to now and fills both date ranges with today's day, month and
    // year. Calendar.MONTH counts from 0, hence the +1.
    if("askSearch".equals(event)){
    	this.calendar=Calendar.getInstance();
    	this.currentScreen=UIManager.loadScreen("rSearchNumber.xml",null);
    	((InputField)this.currentScreen.findById("txtDay")).setText(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
  		((InputField)this.currentScreen.findById("txtMonth")).setText(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
  		((InputField)this.currentScreen.findById("txtYear")).setText(String.valueOf(this.calendar.get(Calendar.YEAR)));
  		((InputField)this.currentScreen.findById("txtDay2")).setText(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
  		((InputField)this.currentScreen.findById("txtMonth2")).setText(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
  		((InputField)this.currentScreen.findById("txtYear2")).setText(String.valueOf(this.calendar.get(Calendar.YEAR)));
  		this.currentScreen.show(); 
    	return false;  
    }
    // Searches by number. The term is kept in notice so that paging repeats it, the page resets to
    // 1, and both dates come from the form. Report r is 1, and t is the selected radio's value.
    if("search".equals(event)){
  	    if((params[0]!=null)&&(params[0].toString().trim().length()>0)){
  	    	TerminalStore.instance.notice=params[0].toString();
  	    	TerminalStore.instance.pageNumber=1;
  	    	this.params.put("r","1");
  	    	this.params.put("p","1");
  	    	this.params.put("ps",String.valueOf(TerminalStore.instance.pageSize));
  	    	this.params.put("n",params[0].toString());
  	    	this.params.put("t",(selectedRadio==null)?"1":selectedRadio.getValue());
  	    	this.params.put("d1",GetDate());
  	    	this.params.put("d2",getSecondDate());
  	    	this.ProcessURLN("report.php/","sResult.xml",30,true);  
  	    } return false;  
    }

    // Fills the single date from the shared calendar, so it shows the instant that field last
    // held. askSearch, generateID, getDate and onAdded set it to now.
    if("askDaily".equals(event)){
    	this.currentScreen=UIManager.loadScreen("rDaily.xml",null);
    	((InputField)this.currentScreen.findById("txtDay")).setText(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
  		((InputField)this.currentScreen.findById("txtMonth")).setText(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
  		((InputField)this.currentScreen.findById("txtYear")).setText(String.valueOf(this.calendar.get(Calendar.YEAR)));
  		this.currentScreen.show();
    	return false;  
    }
    // Daily report: notice is cleared, so paging later sends an empty n and no d2.
    if("daily".equals(event)){
	  	TerminalStore.instance.notice=null;
	  	TerminalStore.instance.pageNumber=1;
	  	this.params.put("r","1");
	  	this.params.put("p","1");
	  	this.params.put("n","");
	  	this.params.put("ps",String.valueOf(TerminalStore.instance.pageSize));
	  	this.params.put("t",(selectedRadio==null)?"1":selectedRadio.getValue());
	  	this.params.put("d1",GetDate());	  	
	  	this.ProcessURLN("report.php/","sResult.xml",0,true); 
	  	return false;
  }
  
  // Pages the report. Argument 2 steps back unless already on page 1, and argument 3 steps forward
  // while below the page count, which is recordCount divided by pageSize rounded up. With 25
  // records and 10 per page, that is 2 plus 1 for the remainder, so 3 pages, and from page 3
  // argument 3 does nothing. d2 is sent only when notice marks a search.
  if("rnp".equals(event)){
	  if(("2".equals(params[0].toString()))&&
			  (TerminalStore.instance.pageNumber!=1)){
		  	TerminalStore.instance.clearList("sResult");
		  	TerminalStore.instance.pageNumber--;
		  	this.params.put("r","1");
	    	this.params.put("p",String.valueOf(TerminalStore.instance.pageNumber));
	    	this.params.put("ps",String.valueOf(TerminalStore.instance.pageSize));
	    	this.params.put("n",(TerminalStore.instance.notice==null)?"":TerminalStore.instance.notice);
	    	this.params.put("t",(selectedRadio==null)?"1":selectedRadio.getValue());
	    	this.params.put("d1",GetDate());
	    	if(TerminalStore.instance.notice!=null) {
	    		this.params.put("d2",getSecondDate());
	    	} 	
	    	this.ProcessURLN("report.php/",null,0,true); 	    	
	    } 
	  if(("3".equals(params[0].toString()))&&
				(TerminalStore.instance.pageNumber<
				 TerminalStore.instance.recordCount/TerminalStore.instance.pageSize+
				 ((TerminalStore.instance.recordCount%TerminalStore.instance.pageSize)>0?1:0))){
			  	TerminalStore.instance.clearList("sResult");
			  	TerminalStore.instance.pageNumber++;	
			  	this.params.put("r","1");
		    	this.params.put("p",String.valueOf(TerminalStore.instance.pageNumber));
		    	this.params.put("ps",String.valueOf(TerminalStore.instance.pageSize));
		    	this.params.put("n",(TerminalStore.instance.notice==null)?"":TerminalStore.instance.notice);
		    	this.params.put("t",(selectedRadio==null)?"1":selectedRadio.getValue());
		    	this.params.put("d1",GetDate());
		    	if(TerminalStore.instance.notice!=null) {
		    		this.params.put("d2",getSecondDate());
		    	} 
		    	this.ProcessURLN("report.php/",null,0,true); 		    	
		    } return false;   	    
	}

	// rStats.xml serves four reports. Each handler sets its own title and points the left soft key
	// at its own submit event: Sstats, Scredits, Sturnover or Scancel.
	if("askStats".equals(event)){
	  	this.currentScreen=UIManager.loadScreen("rStats.xml",null);
	  	this.currentScreen.setTitle("История кассы");
	  	this.currentScreen.getLeftSoftKey().setAction("Sstats");
	  	 	
	  	((InputField)this.currentScreen.findById("txtDay")).setText(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
		((InputField)this.currentScreen.findById("txtMonth")).setText(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
		((InputField)this.currentScreen.findById("txtYear")).setText(String.valueOf(this.calendar.get(Calendar.YEAR)));
		((InputField)this.currentScreen.findById("txtDay2")).setText(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
		((InputField)this.currentScreen.findById("txtMonth2")).setText(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
		((InputField)this.currentScreen.findById("txtYear2")).setText(String.valueOf(this.calendar.get(Calendar.YEAR)));
	  	this.currentScreen.show();
	  	return false;  
	}
	// Submits report 3 with the chosen t and both dates; the results open in stResult.xml.
	if("Sstats".equals(event)){
		this.params.put("r","3");
    	this.params.put("t",(selectedRadio==null)?"1":selectedRadio.getValue());
    	this.params.put("d1",GetDate());
    	this.params.put("d2",getSecondDate());
		this.ProcessURLN("report.php/","stResult.xml",0,true); 
		
    	return false;   		  
	}
	
	if("askCredits".equals(event)){
	  	this.currentScreen=UIManager.loadScreen("rStats.xml",null);
	  	this.currentScreen.setTitle("История погашения");	  	 	
	  	this.currentScreen.getLeftSoftKey().setAction("Scredits");
	  	((InputField)this.currentScreen.findById("txtDay")).setText(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
		((InputField)this.currentScreen.findById("txtMonth")).setText(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
		((InputField)this.currentScreen.findById("txtYear")).setText(String.valueOf(this.calendar.get(Calendar.YEAR)));
		((InputField)this.currentScreen.findById("txtDay2")).setText(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
		((InputField)this.currentScreen.findById("txtMonth2")).setText(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
		((InputField)this.currentScreen.findById("txtYear2")).setText(String.valueOf(this.calendar.get(Calendar.YEAR)));
	  	this.currentScreen.show();
	  	return false;  
	}
	// Submits report 6 over the date range into crResult.xml.
	if("Scredits".equals(event)){
		this.params.put("r","6");
    	this.params.put("t",(selectedRadio==null)?"1":selectedRadio.getValue());
    	this.params.put("d1",GetDate());
    	this.params.put("d2",getSecondDate());
		this.ProcessURLN("report.php/","crResult.xml",0,true); 
		
    	return false;   		  
	}
	
	if("askTurnOver".equals(event)){
	  	this.currentScreen=UIManager.loadScreen("rStats.xml",null);
	  	this.currentScreen.setTitle("Оборот за период");
	  	this.currentScreen.getLeftSoftKey().setAction("Sturnover");
	  	 	
	  	((InputField)this.currentScreen.findById("txtDay")).setText(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
		((InputField)this.currentScreen.findById("txtMonth")).setText(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
		((InputField)this.currentScreen.findById("txtYear")).setText(String.valueOf(this.calendar.get(Calendar.YEAR)));
		((InputField)this.currentScreen.findById("txtDay2")).setText(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
		((InputField)this.currentScreen.findById("txtMonth2")).setText(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
		((InputField)this.currentScreen.findById("txtYear2")).setText(String.valueOf(this.calendar.get(Calendar.YEAR))); 		
	  	this.currentScreen.show();
	  	return false;  
	}
		
	// Submits report 4 over the date range into tResult.xml.
	if("Sturnover".equals(event)){
		this.params.put("r","4");
    	this.params.put("t",(selectedRadio==null)?"1":selectedRadio.getValue());
    	this.params.put("d1",GetDate());
    	this.params.put("d2",getSecondDate());
		this.ProcessURLN("report.php/","tResult.xml",0,true); 
		
    	return false;   		  
	}
	if("askCancels".equals(event)){
	  	this.currentScreen=UIManager.loadScreen("rStats.xml",null);
	  	this.currentScreen.setTitle("Отчет по отменам");	  	 	
	  	this.currentScreen.getLeftSoftKey().setAction("Scancel");
	  	
	  	((InputField)this.currentScreen.findById("txtDay")).setText(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
		((InputField)this.currentScreen.findById("txtMonth")).setText(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
		((InputField)this.currentScreen.findById("txtYear")).setText(String.valueOf(this.calendar.get(Calendar.YEAR)));
		((InputField)this.currentScreen.findById("txtDay2")).setText(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
		((InputField)this.currentScreen.findById("txtMonth2")).setText(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
		((InputField)this.currentScreen.findById("txtYear2")).setText(String.valueOf(this.calendar.get(Calendar.YEAR))); 		
	  	this.currentScreen.show();
	  	return false;  
	}
		
	// Submits report 5 over the date range into cResult.xml.
	if("Scancel".equals(event)){
		this.params.put("r","5");
    	this.params.put("t",(selectedRadio==null)?"1":selectedRadio.getValue());
    	this.params.put("d1",GetDate());
    	this.params.put("d2",getSecondDate());
		this.ProcessURLN("report.php/","cResult.xml",0,true); 
		
    	return false;   		  
	}
	
	// Argument 0 must be a PaymentData, and argument 1 names the screen file, without .xml, that
	// shows it.
	if("showRd".equals(event)){
		if((params!=null)&&(params.length>0)&&(params[0] instanceof PaymentData)){
				TerminalStore.instance.payment=(PaymentData)params[0];			
				UIManager.loadScreen(params[1].toString()+".xml",TerminalStore.instance.payment).show(); 					
	    	}
		return false;
	}
	
	// Works like showRd, but first loads the operators filtered by the payment's service id, for
	// the screen to list.
	if("showRd2".equals(event)){
		if((params!=null)&&(params.length>0)&&(params[0] instanceof PaymentData)){
				TerminalStore.instance.payment=(PaymentData)params[0];
				TerminalStore.instance.loadOperatorsFiltered(TerminalStore.instance.payment.serviceId);
				UIManager.loadScreen(params[1].toString()+".xml",TerminalStore.instance.payment).show(); 					
	    	}
		return false;
	}
	
	// Confirming the prompt fires cancel for the current payment.
	if("askCancel".equals(event)){		
		this.pop=UIManager.showMessage("Действительно хотите отменить платеж ?",784,"cancel",null);
		this.pop.getSoftKey().setAttribute("shortcuts","fire");    		
	  	return false;  
	}
	
	// Opens the cancel form bound to the current payment.
	if("askCancel2".equals(event)){
		UIManager.loadScreen("cancel.xml",TerminalStore.instance.payment).show(); 
		return false;  
	}
	
	// Radio ids are the report type values. The old choice gets the unselected image and the new
	// one the selected image. Ids 7 and 6 show the cndate element, and any other id hides it.
	if("focusR".equals(event)){		
		if(selectedRadio!=null){
			selectedRadio.setImage("radio_u.png");
		} selectedRadio=(RadioButton)this.currentScreen.findById(params[0].toString());
		selectedRadio.setImage("radio_s.png");  
		if("7".equals(params[0])||"6".equals(params[0])){
			this.currentScreen.findById("cndate").setAttribute("visible","true");
		} else {
			this.currentScreen.findById("cndate").setAttribute("visible","false");
		}
		return false;  
	}	
	// Cancel mode 1 sends only the payment id and service id.
	if("cancel".equals(event))  {
  	    this.params.put("payid",TerminalStore.instance.payment.paymentId);
  	    this.params.put("srvid",String.valueOf(TerminalStore.instance.payment.serviceId));
  	  	this.params.put("action","1");
  	  	this.ProcessURLN("cancel.php/",null,4,true);
  	  	return false;
	} 
	
	// Cancel mode 2 also needs an account number that passes checkNumber. It is sent as caccount,
	// with the service id as provid.
	if("cancel2".equals(event))  {
		if((params[0]!=null)&&(params[0].toString().length()>0)&&
		   (TerminalStore.instance.checkNumber(params[0].toString()))){
	  	    this.params.put("payid",TerminalStore.instance.payment.paymentId);
	  	    this.params.put("provid",String.valueOf(TerminalStore.instance.payment.serviceId));
	  	  	this.params.put("action","2");
	  	  	this.params.put("caccount",params[0]);
	  	  	this.ProcessURLN("cancel.php/",null,4,true);		
		} return false;
	} 
	
	// Disposes the result overlay and clears its list before showing currentScreen again.
	if("backR".equals(event)) {
		if(this.scr!=null){
			this.scr.hide();
			this.scr.dispose();
		}
		TerminalStore.instance.clearList("sResult");
		this.currentScreen.show(); 
		return false;  
	}
	if("rtn".equals(event)) {		
		this.scr.show();
		return false;  
	}
	
	
	
	// Sends the last sync date, as formatted by updateDate, with the balance request.
	if("Balance".equals(event)){
	  	this.params.put("updatedate",updateDate());  	  	
	  	this.ProcessURLN("balance.php/",null,55,true);
	  	return false;  
	}
	
	// Mail needs a loaded configuration, just as payments do.
	if("Mail".equals(event)){
  	    if(TerminalStore.instance.providers!=null){
	  	    TerminalStore.instance.loadMail();
	  	    this.currentScreen=UIManager.loadScreen("mail.xml",TerminalStore.instance);
	  	    this.currentScreen.show();
  	    } else {
  	    	this.pop=UIManager.showMessage("Пожалуйста обновите конфигурацию");
  	    } return false;  
  	}
	// An unread message (flag 0) is marked read, its binding refreshed and the store updated
	// before the message screen opens. Its left key closes back to currentScreen.
	if("openMail".equals(event)){
  	    if((params.length>0)&&(params[0]!=null)){
  	    	TerminalStore.instance.currentRecord = (ResultRecord)params[0];
			if(TerminalStore.instance.currentRecord.flag==0){
				TerminalStore.instance.currentRecord.flag=1;
				TerminalStore.instance.currentRecord.refresh("id");
	  	    	TerminalStore.instance.updateMail();
			} 
			this.scr=UIManager.loadScreen("msg.xml",TerminalStore.instance.currentRecord);
			this.scr.getLeftSoftKey().setAction("close");
			this.scr.show();
  	    } return false;  
  	}	
	// Mail arrives as m tags, which parseResponse saves one by one.
	if("getMail".equals(event)){
		this.ProcessURLN("mail.php/",null,6,true);		
		return false;  
	}
	
	// The record to delete is passed as argument and becomes currentRecord, which deleteMail acts
	// on.
	if("mailDel".equals(event)){
	  	TerminalStore.instance.currentRecord = (ResultRecord)params[0];
		TerminalStore.instance.deleteMail();
		return false;  
	}
	
	// Deletes the mail store and list and drops the news record.
	if("mailClear".equals(event)){
		TerminalStore.instance.deleteStore("DBmail");
		TerminalStore.instance.clearList("mail");
		TerminalStore.instance.newsMail=null;
		return false;  
	}
	
	if("Extra".equals(event)){
  	    this.currentScreen=UIManager.loadScreen("extra.xml",null);
  	    this.currentScreen.show();
  	    return false;  
  	}
	
	if("currency".equals(event)){
		TerminalStore.instance.loadCurrencies();
  	    this.currentScreen=UIManager.loadScreen("currency.xml",TerminalStore.instance);
  	    this.currentScreen.show();
  	    return false;  
  	}
	
	if("traffic".equals(event)){		
  	    this.currentScreen=UIManager.loadScreen("traffic.xml",TerminalStore.instance);
  	    this.currentScreen.show();
  	    return false;  
  	}
	
	// The currency store is deleted before the request, and parseResponse rebuilds it from c tags.
	// The action code is the first argument.
	if("getCurrency".equals(event)){
		TerminalStore.instance.deleteStore("DBcurrency");
		this.ProcessURLN("currency.php/",null,Integer.parseInt(params[0].toString()),true);
		
		
		return false;  
	}
	
	if("Settings".equals(event)){
  	    this.currentScreen=UIManager.loadScreen("settings.xml",null);
  	    this.currentScreen.show();
  	    return false;  
  	}
	
	// Reports the app version, platform name and screen size. It deletes the currency, operator
	// and group stores so that the o, g and c tags of the reply fill them afresh.
	if("getConfig".equals(event)){
		this.params.put("version",ISIMMIDlet.getDefault().getAppVersion());
	    this.params.put("Phone",UIManager.getCanvas().getPlatformName());
	    this.params.put("width",String.valueOf(UIManager.getCanvas().getWidth()));
	    this.params.put("height",String.valueOf(UIManager.getCanvas().getHeight()));
	    TerminalStore.instance.deleteStore("DBcurrency");
		TerminalStore.instance.deleteStore("DBoperator");
		TerminalStore.instance.deleteStore("DBgroup");
		this.ProcessURLN("conf.php/",null,1,true); 		
		return false;  
	}
	
	// Loads the groups with false rather than the true used for payments, then opens the
	// commission screen.
	if("comission".equals(event)){		
		TerminalStore.instance.loadGroups(false); 			
		this.currentScreen=UIManager.loadScreen("comission.xml",TerminalStore.instance);
		this.currentScreen.show();
		return false;  
	}
	
	if("showOperatorsCom".equals(event)){		
		if(params[0]!=null){
			TerminalStore.instance.group=(ListItem)params[0];
			TerminalStore.instance.loadGroupOperators();			
			this.scr=UIManager.loadScreen("operatorcom.xml",TerminalStore.instance);
			this.scr.show();					
		} return false;  
	}
	
	// Applies one commission to the listed operators; empty input counts as 0.
	if("changeComAll".equals(event)){
		if(params.length>0){
			TerminalStore.instance.setCommissionOfListed((params[0].toString().length()==0)?"0":params[0].toString());
		} 
		return false;  
	}
	
	// Sets one provider's commission in memory only; saveComission persists all of them.
	if("changeCom".equals(event)){
		TerminalStore.instance.provider=(Provider)params[0];
		TerminalStore.instance.provider.commission=(params[1].toString().trim().length()>0)?params[1].toString():"0";
		return false;  
	}
	
	// Saves all operators, reloads the list so the new commissions take effect, and confirms.
	if("saveComission".equals(event)){		
		TerminalStore.instance.saveAllOperators();
		TerminalStore.instance.loadOperatorList();
		this.pop=UIManager.showMessage("Комиссия успешно установлена",64,null,null);	        
	    this.pop.getSoftKey().setAttribute("shortcuts","fire");				
		return false;  
	}
	
	// Sets the commission of every operator, with empty input meaning 0, then reloads the list.
	if("saveComissionAll".equals(event)){		
		TerminalStore.instance.setCommissionOfAll((params[0].toString().length()==0)?"0":params[0].toString());
		TerminalStore.instance.loadOperatorList();
		this.pop=UIManager.showMessage("Комиссия успешно установлена",64,null,null);	        
	    this.pop.getSoftKey().setAttribute("shortcuts","fire");				
		return false;  
	}
	
	// Shows aboutHtml with the app version and terminal id filled into its placeholders. It
	// rewires the soft keys: the left one to checkUpdate, the right one to backMain.
	if("Info".equals(event)){
  	    if(TerminalStore.instance.providers!=null){
  	    	this.scr=UIManager.loadScreen("msg.xml",null);
	    	((RichText)this.scr.findById("msg")).setText(MessageFormatter.format(TerminalStore.instance.aboutHtml,
	    			new String[] {ISIMMIDlet.getDefault().getAppVersion(), String.valueOf(TerminalStore.instance.terminalId)}));
			this.scr.setTitle("О программе");
			this.scr.getLeftSoftKey().findById("fmenu").setAttribute("text","Проверить...");
			this.scr.getLeftSoftKey().setAction("checkUpdate");
			this.scr.getRightSoftKey().setLabel(new TextLabel().setText("Назад"));
			this.scr.getRightSoftKey().setAction("backMain");
			this.scr.show();	  	   
  	    } else {
  	    	this.pop=UIManager.showMessage("Пожалуйста обновите конфигурацию");
  	    } return false;  
  	}
	
	// Sends the same device details as getConfig. A u tag in the reply stores its url attribute in
	// notice.
	if("checkUpdate".equals(event)){
		this.params.put("version",ISIMMIDlet.getDefault().getAppVersion());
	    this.params.put("Phone",UIManager.getCanvas().getPlatformName());
	    this.params.put("width",String.valueOf(UIManager.getCanvas().getWidth()));
	    this.params.put("height",String.valueOf(UIManager.getCanvas().getHeight()));
	    this.ProcessURLN("Update.php/",null,9,true); 
		return false;  
	}
	
	
	// Sets the main screen's title from the argument.
	if("over".equals(event)){
		this.currentScreen.setTitle(params[0].toString());
									
		return false;  
	}
	
	// Fills the settings screen from the store: the menu version as a value and the three flags as
	// selected states.
	if("prog".equals(event)){		
		this.scr=UIManager.loadScreen("prog.xml",TerminalStore.instance);		  	    	
	    this.scr.findById("chMenu").setAttribute("value",String.valueOf(TerminalStore.instance.menuVersion));
	    this.scr.findById("chMask").setAttribute("selected",TerminalStore.instance.maskEnabled?"true":"false");
	    this.scr.findById("chDelim").setAttribute("selected",TerminalStore.instance.splitSumEnabled?"true":"false");
	    this.scr.findById("chCalc").setAttribute("selected",TerminalStore.instance.calcEnabled?"true":"false");
	    this.scr.show();					
		return false;  
	}
	
	// Applies a font size at once; only saveprog persists it.
	if("setFontSize".equals(event)){
		TerminalStore.instance.fontSize=Integer.parseInt(params[0].toString());
		this.setFontSize();
		return false;  
	}
	
	// Arguments in order are: max payments, rows per page, menu version, the mask, split-sum and
	// calculator flags, and the font size. A blank max payments becomes 0. All values are saved
	// together after the font size is applied.
	if("saveprog".equals(event)){
		if(params.length>0){
			TerminalStore.instance.maxPayments=((params[0]==null)||(params[0].toString().trim().length()<=0))?0:Integer.parseInt(params[0].toString()); 
			int rows=((params[1]==null)||(params[1].toString().trim().length()<=0))?0:Integer.parseInt(params[1].toString());
			// a report page holds at least one row: a blank or zero count keeps the present one
			TerminalStore.instance.pageSize=(rows>0)?rows:TerminalStore.instance.pageSize;
			
			TerminalStore.instance.menuVersion=Integer.parseInt(params[2].toString());
			TerminalStore.instance.maskEnabled=Attributes.toBoolean(params[3].toString());
			TerminalStore.instance.splitSumEnabled=Attributes.toBoolean(params[4].toString());
			TerminalStore.instance.calcEnabled=Attributes.toBoolean(params[5].toString());
			TerminalStore.instance.fontSize=Integer.parseInt(params[6].toString());
			this.setFontSize();
			TerminalStore.instance.saveSettings();
			this.pop=UIManager.showMessage("Изменение успешно сохранены",64,"close",null);	        
		} return false;  
	} 
	
	// Fetched without XML parsing, so the raw reply stays in result and success only means an HTTP
	// 200.
	if("settings_sms".equals(event)){
		this.ProcessURLN("subscriptions_get.php/", null, 12, false);				
		return false;  
	}
	
	// An optional argument names a list to clear; then the overlay is disposed and currentScreen
	// is shown.
	if("close".equals(event)){
		if(params.length>0){
    		TerminalStore.instance.clearList(params[0].toString());
    	} 
		if(this.scr!=null){
			this.scr.hide();
			this.scr.dispose();
		}
  	    this.currentScreen.show();
		return false;  
	}

	// Drops the operator list and the group and reopens the group screen.
	if("backGroup".equals(event)) {
		TerminalStore.instance.clearList("operators");
		TerminalStore.instance.group=null;
		this.currentScreen=UIManager.loadScreen("group.xml",TerminalStore.instance);		
  	    this.currentScreen.show();
		return false;  
	}
	
	// Login requires a non-blank login and password and a terminal id of exactly 6 characters,
	// which parseInt must read as a number. The password is stored as its MD5 hex. The traffic
	// counters are zeroed and the deferred, mail and payment stores are deleted before the
	// settings are saved.
	if("check".equals(event)){
	  	 if((params.length>0)&&(params[1]!=null)&&(params[0]!=null)&&
	  			(params[2]!=null)&&(params[2].toString().trim().length()==6)&&
	  	    		 (params[0].toString().trim().length()!=0)&&
	  	    		 (params[1].toString().trim().length()!=0)){
	  	    TerminalStore.instance.password=getMD5(params[1].toString());
	  	    TerminalStore.instance.terminalId=Integer.parseInt(params[2].toString());
	  	    TerminalStore.instance.login=params[0].toString();
	  	    TerminalStore.instance.trafficIn=0;
	  	    TerminalStore.instance.trafficOut=0;
	  	    TerminalStore.instance.deleteStore("DBdpayments");
	      	TerminalStore.instance.deleteStore("DBmail");
	      	TerminalStore.instance.deleteStore("DBpayments");
	      	TerminalStore.instance.saveSettings();
	      	this.showMainScreen();  	    	 	    	
	  	 } return false;  
	}
	
	// Opens the main menu only when the entry equals the stored PIN; a wrong entry does nothing.
	if("checkPin".equals(event)){	    	  	   	    	
  	   	 if(params[0]!=null){
  	   		if(TerminalStore.instance.pin==null?params[0].toString()==null:
  	   		   TerminalStore.instance.pin.equals(params[0].toString())){
  	    		this.showMainScreen();
  	   		}  	   		 	    	
  	   	 } return false;  
	}
	
	// "-1" marks that no PIN is set, and in that case the pn element of the new-PIN form is
	// hidden.
	if("pin".equals(event))  {
		if("-1".equals(TerminalStore.instance.pin)){
			this.currentScreen=UIManager.loadScreen("newPin.xml",null);
			this.currentScreen.findById("pn").setAttribute("visible","false");
			this.currentScreen.show();
		} else {
			this.currentScreen=UIManager.loadScreen("newPin.xml",null);
		    this.currentScreen.show();
		} return false;  
	} 
	
	if("close".equals(event)) {
		if(this.scr!=null){
			this.scr.hide();
			this.scr.dispose();
		}
		this.currentScreen.show();
		return false;  
	}
		

	// The arguments "page", "a", "1", "b", "2" post a=1 and b=2 to page.php/. A blank value clears
	// the table and cancels the request. An odd pair count, or any other exception, also cancels
	// it.
	if("sendServer".equals(event)){
		if(params!=null){
			boolean check=true;
    		try{
				// the first element is the page name, the rest are key/value pairs
				for(int i=1;i<params.length;i++,i++){
				    if(params[i+1].toString().trim().length()>0){
				    	this.params.put(params[i],params[i+1]);
				    }else{ 
				    	this.params.clear();
				    	check=false;
				    	break; 
				    }
				}
			}catch(Exception ex){ ex.printStackTrace(); check=false;  }
			if(check){     	
				this.ProcessURLN(params[0].toString()+".php/",null,31,false);	    			    		
			}
		}
		return false;  
	}
	
	// Opens the login form bound to the store, for example to change the terminal login.
	if("auth".equals(event)){
		UIManager.loadScreen("login.xml",TerminalStore.instance).show();
		return false;  
	}
	
	// With no PIN set, a non-blank argument 0 becomes the PIN. Otherwise argument 1 must equal the
	// current PIN; then a null argument 0 removes the PIN, setting it back to "-1", and any other
	// value replaces it.
	if("savePin".equals(event)){
		if("-1".equals(TerminalStore.instance.pin)){
	  	    if((params.length>0)&&(params[0]!=null)&&
	  	       (params[0].toString().trim().length()>0)){
		    	TerminalStore.instance.pin=params[0].toString();
	  	    	TerminalStore.instance.saveSettings();
	  	    	this.pop=UIManager.showMessage("Изменение успешно сохранены");
	  		    this.showMainScreen();
	  	    }
		} else {
			if((params.length>0)&&(params[1].toString().trim().length()>0)&&
			    params[1].toString().equals(TerminalStore.instance.pin)){
				if(params[0]==null){
			    	TerminalStore.instance.pin="-1";
			    	TerminalStore.instance.saveSettings();
				    this.showMainScreen();				    
				} else {
					TerminalStore.instance.pin=params[0].toString();
					TerminalStore.instance.saveSettings();
					this.showMainScreen();
				}		    
			}
		} return false;  
	}
	
	// Argument 1, when given, names a list to clear, and argument 0 names the screen file opened
	// as the overlay. No return follows, so the chain ends with true.
	if("open".equals(event)){	
		if((params!=null)&&(params.length>1)&&(params[1]!=null)){
			TerminalStore.instance.clearList(params[1].toString());
		}
		if((params!=null)&&(params[0]!=null)){
		  	this.scr=UIManager.loadScreen(params[0].toString()+".xml",null);
		  	this.scr.show();
		}
	}
		
	// Confirming fires !exit.
	if("askQuit".equals(event)){
		this.pop=UIManager.showMessage("Дествительно хотите выйти ?",784,"!exit",null);
		this.pop.getSoftKey().setAttribute("shortcuts","fire");
  		return false;    		
  	}
	
  	// Hands the argument URL to the platform and ends the MIDlet. If the platform cannot handle
  	// the URL, the exception is dropped and the app keeps running.
  	if("update".equals(event)){	    	  	    	
  	 	try {					
			this.platformRequest(params[0].toString());				
			this.notifyDestroyed();
		} catch (ConnectionNotFoundException ex) {}
		return false;  
	}
  	return true;
  }
  
  /**
   * Replaces any out-of-range start-date field with the shared calendar's value. Day must be 1 to
   * 31, month 1 to 12, and year 2001 to 2038. An empty field is replaced too; any other
   * non-numeric text makes parseInt throw.
   */
  public void Validate(){
		String day = "";
		String month = "";
		String year = "";
		day = (((InputField)this.currentScreen.findById("txtDay")).getText());
  		if(day.length()==0 || 
  		   Integer.parseInt(day)<=0 || Integer.parseInt(day)>31){
  			((InputField)this.currentScreen.findById("txtDay")).setText(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
  		}
  		month = (((InputField)this.currentScreen.findById("txtMonth")).getText());
  		if(month.length()==0 || 
   		   Integer.parseInt(month)<=0 || Integer.parseInt(month)>12){
  			((InputField)this.currentScreen.findById("txtMonth")).setText(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
  		}
  		year = (((InputField)this.currentScreen.findById("txtYear")).getText());
  		if(year.length()==0 || 
  				Integer.parseInt(year)<=2000 || Integer.parseInt(year)>2038){
  			((InputField)this.currentScreen.findById("txtYear")).setText(String.valueOf(this.calendar.get(Calendar.YEAR)));
  		}
	}
  
  /**
   * Applies the same checks as Validate and also returns the date as day.month.year without zero
   * padding: day 5 and month 3 give "5.3." followed by the year. The day is not checked against
   * the length of the month.
   */
  public String GetDate(){
		String day = "";
		String month = "";
		String year = "";
		day = (((InputField)this.currentScreen.findById("txtDay")).getText());
  		if(day.length()==0 || 
  		   Integer.parseInt(day)<=0 || Integer.parseInt(day)>31){
  			((InputField)this.currentScreen.findById("txtDay")).setText(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
  			day=String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH));
  		}
  		month = (((InputField)this.currentScreen.findById("txtMonth")).getText());
  		if(month.length()==0 || 
   		   Integer.parseInt(month)<=0 || Integer.parseInt(month)>12){
  			((InputField)this.currentScreen.findById("txtMonth")).setText(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
  			month=String.valueOf(this.calendar.get(Calendar.MONTH)+1);
  		}
  		year = (((InputField)this.currentScreen.findById("txtYear")).getText());
  		if(year.length()==0 || 
  				Integer.parseInt(year)<=2000 || Integer.parseInt(year)>2038){
  			((InputField)this.currentScreen.findById("txtYear")).setText(String.valueOf(this.calendar.get(Calendar.YEAR)));
  			year=String.valueOf(this.calendar.get(Calendar.YEAR));
  		}
  		return day+"."+month+"."+year;
	}
  
  /**
   * Works the same as GetDate on the txtDay2, txtMonth2 and txtYear2 fields, giving the end of a
   * report range.
   */
  private String getSecondDate(){
		String day = "";
		String month = "";
		String year = "";
		day = (((InputField)this.currentScreen.findById("txtDay2")).getText());
  		if(day.length()==0 || 
  		   Integer.parseInt(day)<=0 || Integer.parseInt(day)>31){
  			((InputField)this.currentScreen.findById("txtDay2")).setText(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
  			day=String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH));
  		}
  		month = (((InputField)this.currentScreen.findById("txtMonth2")).getText());
  		if(month.length()==0 || 
   		   Integer.parseInt(month)<=0 || Integer.parseInt(month)>12){
  			((InputField)this.currentScreen.findById("txtMonth2")).setText(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
  			month=String.valueOf(this.calendar.get(Calendar.MONTH)+1);
  		}
  		year = (((InputField)this.currentScreen.findById("txtYear2")).getText());
  		if(year.length()==0 || 
  				Integer.parseInt(year)<=2000 || Integer.parseInt(year)>2038){
  			((InputField)this.currentScreen.findById("txtYear2")).setText(String.valueOf(this.calendar.get(Calendar.YEAR)));
  			year=String.valueOf(this.calendar.get(Calendar.YEAR));
  		}
  		return day+"."+month+"."+year;
	}
  
  /**
   * Hex MD5 of the string, used for the stored password and the payment sign.
   */
  public String getMD5(String data){
		Md5Digest md = new Md5Digest();
		md.update(data);
		return md.hexDigest();
	}  
  
  // builds an id from the minutes since 1970 and the two-digit seconds, each digit mapped to 9 minus the digit
  public String generateID(){
		String id = null;
		String stamp= "";
		this.calendar=Calendar.getInstance();
		// Minutes since 1970: 120000 ms give "2". With second 5 padded to "05", the stamp is
		// "205", which the loop turns into "794".
		stamp= String.valueOf(this.calendar.getTime().getTime() / 60000);
		stamp+= NumberFormatter.format(this.calendar.get(Calendar.SECOND), 2);
		for(int i=0;i<stamp.length();i++){  			
			char digit = stamp.charAt(i);
			int mapped = 9 - (digit - '0');
			if(id==null){
    			id=String.valueOf(mapped);
    		}else{
    			id+=String.valueOf(mapped);
    		}
  		}
		return id;
	}
	
	/**
	 * Lets other classes in the package run the private sendRequest for a given form.
	 */
	static boolean sendRequestFor(frmMain form, String page, boolean parseXml){
		return form.sendRequest(page, parseXml);
	}

	/**
	 * Reads the outcome flag of the form's last request.
	 */
	static boolean isRequestSucceeded(frmMain form){
		return form.requestSucceeded;
	}

	/**
	 * Overwrites the outcome flag of the form's last request.
	 */
	static void resetRequestSucceeded(frmMain form, boolean succeeded){
		form.requestSucceeded = succeeded;
	}

	// posts the collected params to the gateway; when parseXml is set the response is parsed as XML
	private boolean sendRequest(String page, boolean parseXml){
		HttpConnection connection = null;
		OutputStream outStream = null;		
		// Starts false, so any exit path that does not set it reports failure.
		this.requestSucceeded=false;
		try {
			// The page, such as pay.php/, is appended to the gateway's base path.
			connection = (HttpConnection)Connector.open("http://gate.terminal.example/jp2/"+page);
		  	connection.setRequestMethod(HttpConnection.POST);
		  	String body="";		
			byte[]     totalBuf=null;
			int        totalLen;
			// Encoding empties this.params, so the table is ready for the next request whatever
			// happens below.
			body=this.getEncodedParams();
			totalBuf = body.getBytes();
		  	totalLen=totalBuf.length;  		  	
		    connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		    connection.setRequestProperty("Accept-Charset","UTF-8;q=0.7,*;q=0.7");
		    connection.setRequestProperty("Connection","close");
		  	// Outgoing traffic counts the body bytes only, not the headers.
		  	TerminalStore.instance.trafficOut+=totalBuf.length;
		  	outStream = connection.openOutputStream();			
			for (int i = 0; i < totalLen; i++) {
			    outStream.write(totalBuf[i]);
			}
			// Any status other than 200 fails with a service-unavailable message, and the body is
			// not read.
			if(connection.getResponseCode()== 200){
				if(parseXml){
					this.xmlParser = new XmlParser();
				}
				// The whole reply is read as UTF-8 into result before any parsing, so result holds
				// the raw text unless parsing later replaces it.
				this.responseReader = new InputStreamReader(connection.openInputStream(),"UTF-8");
				StringBuffer sb = new StringBuffer();
	            int ch;
	            while((ch = this.responseReader.read()) != -1){
					sb.append((char)ch);
				}
	            this.result = sb.toString();
	            System.out.println("Ответ:"+this.result);
	            System.out.println("Размер пакета:"+sb.length());	            
	            // Incoming traffic uses the Content-Length when the server gives one. Otherwise it
	            // uses the number of characters read, which is lower than the byte count for
	            // multibyte UTF-8 text.
	            if(connection.getLength()==-1){
	          	  TerminalStore.instance.trafficIn+=sb.length();
	            } else { TerminalStore.instance.trafficIn+=connection.getLength(); }
	            if(parseXml){
	                // The text is encoded back to UTF-8 bytes for the parser. requestSucceeded
	                // then depends on the r tag's s attribute, which parseResponse reads.
	                this.xmlParser.parse(new ByteArrayInputStream(this.result.getBytes("UTF-8")), "UTF-8");
	                if(!this.parseResponse()){
	                	requestSucceeded=false;
	                	result="Ошибка при обработке ответа.";
	                }
				} else {
					this.requestSucceeded = true;
				}	
		    } else {
		    	requestSucceeded=false;
		    	result="Сервис временно не доступен.Повторите позже.";
		    } 	
		} catch (IOException ioException) {
			requestSucceeded=false;
			result="Ошибка связи, проверьте параметры интернет";
	  	} catch (SecurityException sEx) {
	  		requestSucceeded=false;
	  		result="Отказано в подключении";
	  	} catch(ResponseFormatException pEx){
	  		requestSucceeded=false;
	  		result="Ошибка при обработке ответа.";
	  	} finally {
	  		// A failure while closing replaces an earlier success with a network error.
	  		try {
				if(outStream != null){
					outStream.close();
				}
				if(this.responseReader != null){
					this.responseReader.close();
				}
				if(connection != null){
					connection.close();
				} 
			} catch (IOException e) {
				requestSucceeded=false;
				result="Ошибка связи, проверьте параметры интернет";
			}
	  	} 	    
		return requestSucceeded;
	}
	
	// walks the response tags and stores their attributes; 1 is the end of document, 2 a start tag, 3 an end tag
	private boolean parseResponse(){
		try {
			// Start tags are matched by name, one check per tag name, and unknown tags are
			// skipped.
			while (this.xmlParser.next() != 1) {
				if (this.xmlParser.getEventType() == 2 && "r".equals(this.xmlParser.getName())) {             
					// r carries the reply status. m becomes result, mc updates the mail count only
					// when present, an s of 0 means success, tc sets the record count used by
					// paging, and ts1 to ts4 set totals 1 to 4 when present.
					result = this.xmlParser.getAttribute("", "m");
					TerminalStore.instance.mailCount=(this.xmlParser.getAttribute("","mc")==null)?TerminalStore.instance.mailCount:this.xmlParser.getAttribute("","mc");
					this.requestSucceeded=("0".equals(this.xmlParser.getAttribute("", "s")))?true:false;
					if(this.xmlParser.getAttribute("","tc")!=null)
		  		  	     TerminalStore.instance.recordCount=Integer.parseInt(this.xmlParser.getAttribute("","tc"));
		  		  	if(this.xmlParser.getAttribute("","ts1")!=null)
		  		  		 TerminalStore.instance.setTotal(this.xmlParser.getAttribute("","ts1"),1);	
		  		  	if(this.xmlParser.getAttribute("","ts2")!=null)
		  		  		 TerminalStore.instance.setTotal(this.xmlParser.getAttribute("","ts2"),2);
		  		  	if(this.xmlParser.getAttribute("","ts3")!=null)
		  		  		 TerminalStore.instance.setTotal(this.xmlParser.getAttribute("","ts3"),3);	
		  		  	if(this.xmlParser.getAttribute("","ts4")!=null)
		  		  		 TerminalStore.instance.setTotal(this.xmlParser.getAttribute("","ts4"),4);	
		  		}
		  		if (this.xmlParser.getEventType() == 2 && "cp".equals(this.xmlParser.getName())) {             
		  		  // cp gives the server's id for the current payment, which checkNumber and cancel
		  		  // later send as payid.
		  		  TerminalStore.instance.payment.paymentId=this.xmlParser.getAttribute("","pi");	
		  		}
		  		if (this.xmlParser.getEventType() == 2 && "p".equals(this.xmlParser.getName())) {             
		  		  // p stores s and m joined under the pi id: s "0" and m "OK" under pi "7" become
		  		  // 7 → "0OK". The entry stays in this.params until the next getEncodedParams
		  		  // call.
		  		  this.params.put(this.xmlParser.getAttribute("","pi"),this.xmlParser.getAttribute("","s")+this.xmlParser.getAttribute("","m"));
		  		}
	            if (this.xmlParser.getEventType() == 2 && "g".equals(this.xmlParser.getName())){
	               // g adds a group from its name n and its id attribute.
	               TerminalStore.instance.addGroup(this.xmlParser.getAttribute("","n"),this.xmlParser.getAttribute("","id"));
	            }	  			
	            if (this.xmlParser.getEventType() == 2 && "m".equals(this.xmlParser.getName())){
	               // m is one mail message: s goes to name and m to text. It starts unread with
	               // flag 0, an i of 1 marks it as news, and it is saved at once.
	               TerminalStore.instance.currentRecord=new ResultRecord();
	               TerminalStore.instance.currentRecord.name=this.xmlParser.getAttribute("","s");
	               TerminalStore.instance.currentRecord.text=this.xmlParser.getAttribute("","m");
	               TerminalStore.instance.currentRecord.flag=0;
	               TerminalStore.instance.currentRecord.news=("1".equals(this.xmlParser.getAttribute("","i")))?true:false;
	               TerminalStore.instance.saveMail();
	            }
	            if (this.xmlParser.getEventType() == 2 && "o".equals(this.xmlParser.getName())){
	               // o describes one operator and is saved as soon as its tag is read. Every
	               // numeric attribute is parsed, so a missing or non-numeric id, gid, mil, mal,
	               // cid, s or c throws NumberFormatException, and the parse ends with false.
	               TerminalStore.instance.provider=new Provider();
	               TerminalStore.instance.provider.code=Integer.parseInt(this.xmlParser.getAttribute("","id"));
	               TerminalStore.instance.provider.name=this.xmlParser.getAttribute("","n");
	               TerminalStore.instance.provider.groupId=Integer.parseInt(this.xmlParser.getAttribute("","gid"));
	               TerminalStore.instance.provider.numericOnly=("1".equals(this.xmlParser.getAttribute("","in")))?true:false;
	               TerminalStore.instance.provider.minAmount=this.xmlParser.getAttribute("","pmi");
	               TerminalStore.instance.provider.maxAmount=this.xmlParser.getAttribute("","pma");
	               TerminalStore.instance.provider.minLength=Integer.parseInt(this.xmlParser.getAttribute("","mil"));
	               TerminalStore.instance.provider.maxLength=Integer.parseInt(this.xmlParser.getAttribute("","mal"));
	               TerminalStore.instance.provider.balanceEnabled=("1".equals(this.xmlParser.getAttribute("","ibc")))?true:false;
	               TerminalStore.instance.provider.currencyId=Integer.parseInt(this.xmlParser.getAttribute("","cid"));
	               TerminalStore.instance.provider.prefixList=this.xmlParser.getAttribute("","p");
	               TerminalStore.instance.provider.quickPayment=("1".equals(this.xmlParser.getAttribute("","fg")))?true:false;
	               TerminalStore.instance.provider.commission=this.xmlParser.getAttribute("","com");
	               TerminalStore.instance.provider.rank=Integer.parseInt(this.xmlParser.getAttribute("","s"));
	               TerminalStore.instance.provider.inputLabel=this.xmlParser.getAttribute("","i");
	               TerminalStore.instance.provider.mask=this.xmlParser.getAttribute("","ms");
	               TerminalStore.instance.provider.cancelMode=Integer.parseInt(this.xmlParser.getAttribute("","c"));
	               TerminalStore.instance.provider.nativeFlow=("1".equals(this.xmlParser.getAttribute("","isn")))?true:false;
	    		   TerminalStore.instance.saveOperator();
	            }
	            if (this.xmlParser.getEventType() == 2 && "c".equals(this.xmlParser.getName())){
	        	   // The currency store is deleted when the last sync fell on an earlier day of
	        	   // the month. lastSyncTime moves to now only at the c end tag, so from the
	        	   // second currency on the check is false and nothing is deleted. With the last
	        	   // sync on day 3 and today day 5, 3 < 5 deletes once.
	        	   if(this.compareDate(TerminalStore.instance.lastSyncTime)) {
					  TerminalStore.instance.deleteStore("DBcurrency");
				   }
	        	   TerminalStore.instance.currentRecord=new ResultRecord();
	               // A currency reuses ResultRecord: flag holds the numeric id, name holds n, text
	               // holds cc and rateText holds v.
	               TerminalStore.instance.currentRecord.flag=Integer.parseInt(this.xmlParser.getAttribute("","id"));
	               TerminalStore.instance.currentRecord.name=this.xmlParser.getAttribute("","n");
	               TerminalStore.instance.currentRecord.text=this.xmlParser.getAttribute("","cc");
	               TerminalStore.instance.currentRecord.rateText=this.xmlParser.getAttribute("","v");
	    		   TerminalStore.instance.saveCurrency();
	            }
	            if (this.xmlParser.getEventType() == 2 && "a".equals(this.xmlParser.getName())){
  					// a gives the about text that Info shows.
  					TerminalStore.instance.aboutHtml=this.xmlParser.getAttribute("","c");
  		        } 	
	            if (this.xmlParser.getEventType() == 2 && "u".equals(this.xmlParser.getName())){
	    		   // u's url attribute is kept in notice, the same field that report paging reads.
	    		   TerminalStore.instance.notice=this.xmlParser.getAttribute("","url");
  		        }
	            if (this.xmlParser.getEventType() == 3 && "c".equals(this.xmlParser.getName())){
	            	// Records the sync time only after a whole c element has been read.
	            	TerminalStore.instance.lastSyncTime= Calendar.getInstance().getTime().getTime();			
  		        }  
	            if (this.xmlParser.getEventType() == 2 && "rr".equals(this.xmlParser.getName())){
					// rr is one report row. A new PaymentData is filled only from the attributes
					// present, with r7 and st parsed as numbers, and saved through saveResult.
					TerminalStore.instance.payment=new PaymentData();   	                 				
	               	if(this.xmlParser.getAttribute("","r1")!=null)
	               		TerminalStore.instance.payment.phoneNumber=this.xmlParser.getAttribute("","r1"); 
	  		       	if(this.xmlParser.getAttribute("","r2")!=null)
	  		       		TerminalStore.instance.payment.paySum=this.xmlParser.getAttribute("","r2");
	  		       	if(this.xmlParser.getAttribute("","r3")!=null)
	  		       		TerminalStore.instance.payment.providerSum=this.xmlParser.getAttribute("","r3");
	  		       	if(this.xmlParser.getAttribute("","r4")!=null)
	  		       		TerminalStore.instance.payment.usdSum=this.xmlParser.getAttribute("","r4");   		       	
  		        	if(this.xmlParser.getAttribute("","r5")!=null)
  		               TerminalStore.instance.payment.paymentId=this.xmlParser.getAttribute("","r5");
  		       		if(this.xmlParser.getAttribute("","r8")!=null)
  		       			TerminalStore.instance.payment.createdDate=this.xmlParser.getAttribute("","r8");
  		       		if(this.xmlParser.getAttribute("","r6")!=null)
  		       			TerminalStore.instance.payment.errorText=this.xmlParser.getAttribute("","r6");
  		       		if(this.xmlParser.getAttribute("","r7")!=null)
  		       			TerminalStore.instance.payment.serviceId=Integer.parseInt(this.xmlParser.getAttribute("","r7"));   		       	
  		        	if(this.xmlParser.getAttribute("","st")!=null)
  	 		        	TerminalStore.instance.payment.status=Integer.parseInt(this.xmlParser.getAttribute("","st"));	
  	 		        TerminalStore.instance.saveResult();
  		        }  		        
			}
			// The parser is dropped after a full pass; sendRequest creates a new one for each XML
			// request.
			this.xmlParser = null;
			return true;
		} catch(ResponseFormatException pEx){ return false; } 
  	  	catch (IOException ioEx) {return false;} 
		catch(NumberFormatException fEx) {return false;}
	}
	
	
	/**
	 * Adds the terminal credentials to the pending fields and shows the progress popup. It then
	 * hands the page, XML flag, action code and result screen name to a new ResponseThread, so the
	 * request runs on its own thread. Callers must put their fields into this.params first.
	 */
	public void ProcessURLN(final String page, final String screenName, final int action, final boolean parseXml){
		params.put("termid",String.valueOf(TerminalStore.instance.terminalId));
		params.put("login",TerminalStore.instance.login);
		params.put("pwd",TerminalStore.instance.password);
		this.pop=UIManager.loadPopup("iprogress.xml",(DataModel)null);	        
		new ResponseThread(this,page,parseXml,action,screenName).start();	
	}
	
	/**
	 * Each pair with a non-null value is written as &key=value, with the value passed through
	 * UrlEncoder. The body therefore starts with &, and the order follows the Hashtable's
	 * enumeration: {amount=5} gives "&amount=5". Keys must be Strings. The table is emptied
	 * afterwards.
	 */
	public String getEncodedParams() {
        StringBuffer sbResult = new StringBuffer();
        String key = null;
        Object value = null;
        Enumeration paramEnum=this.params.keys();
        while (paramEnum.hasMoreElements()) {
            key = (String)paramEnum.nextElement();
            value = this.params.get(key);
            if (value!=null&&key!=null) {
                sbResult.append("&").append(key).append("=").
                         append(UrlEncoder.encode(value.toString()));
            }
        }
        this.params.clear();
        return sbResult.toString();
    }
	
	/**
	 * Formats lastSyncTime as zero-padded day.month.year: day 5 and month 3 give "05.03." followed
	 * by the four-digit year.
	 */
	public String updateDate(){ 
		this.calendar=Calendar.getInstance();
		Date date = new Date();		
		date.setTime(TerminalStore.instance.lastSyncTime);

	    this.calendar.setTime(date);
  	    int day=this.calendar.get(Calendar.DAY_OF_MONTH);
	    int month=this.calendar.get(Calendar.MONTH)+1;
	    int year=this.calendar.get(Calendar.YEAR);
	    // the report screens take today's date from the shared calendar
	    this.calendar=Calendar.getInstance();


        return MessageFormatter.format("{0}.{1}.{2}",
        		new String[] {NumberFormatter.format(day, 2), NumberFormatter.format(month, 2), NumberFormatter.format(year, 4)});		
	}
	
	/**
	 * Returns the current local time as zero-padded day.month.year hour:minute:second for a
	 * payment's createdDate. It also resets the shared calendar to now.
	 */
	public String getDate(){
		this.calendar=Calendar.getInstance();
  	    int day=this.calendar.get(Calendar.DAY_OF_MONTH);
	    int month=this.calendar.get(Calendar.MONTH)+1;
	    int year=this.calendar.get(Calendar.YEAR);
	    int hour=this.calendar.get(Calendar.HOUR_OF_DAY);
	    int minute=this.calendar.get(Calendar.MINUTE);
	    int second=this.calendar.get(Calendar.SECOND);
		return MessageFormatter.format("{0}.{1}.{2} {3}:{4}:{5}",
        new String[] {NumberFormatter.format(day, 2), NumberFormatter.format(month, 2), NumberFormatter.format(year, 4),NumberFormatter.format(hour, 2),NumberFormatter.format(minute, 2),NumberFormatter.format(second, 2)});
	}
	
	/**
	 * At start-up, loadSettings returning true means a saved login exists, so operators and mail
	 * are loaded. With no PIN ("-1") the menu opens directly in the saved font size; otherwise the
	 * PIN screen opens. Without saved settings, the login screen opens with its right soft key
	 * hidden.
	 */
	public void onAdded() {		
		this.calendar=Calendar.getInstance();
		if(TerminalStore.instance.loadSettings()){
			TerminalStore.instance.loadOperatorList();
			TerminalStore.instance.reloadMail();
			if("-1".equals(TerminalStore.instance.pin)){
				this.currentScreen=UIManager.loadScreen((TerminalStore.instance.menuVersion==1) ?
						       "main.xml":"main2.xml",TerminalStore.instance);  
				
				this.setFontSize();
			    this.currentScreen.show();
			} else {
				this.currentScreen=UIManager.loadScreen("pin.xml",null);
			    this.currentScreen.show();
			}
		} else {			
			this.currentScreen=UIManager.loadScreen("login.xml",TerminalStore.instance); 
			this.currentScreen.getRightSoftKey().setVisible(false);
		    this.currentScreen.show();
		}
	};
	
	/**
	 * Rebuilds the styles. After the reset, the base style.css loads first and the font-size rule
	 * second, so the size applies on top of the base. Size 2 is medium, 3 is large, and anything
	 * else is small.
	 */
	public void setFontSize(){		
		try {
			ByteArrayInputStream bis=null;
			UIManager.resetStyles();
			if(TerminalStore.instance.fontSize==2){
				bis= new ByteArrayInputStream("text{font-size:medium}".getBytes());
			} else if(TerminalStore.instance.fontSize==3){
				bis= new ByteArrayInputStream("text{font-size:large}".getBytes());
			} else {
				bis= new ByteArrayInputStream("text{font-size:small}".getBytes());
			}
			UIManager.loadStyle("style.css");
			UIManager.loadStyle(bis);
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
			
	/**
	 * Compares only dt's day of month with today's, ignoring month and year, and returns true when
	 * dt's day is smaller. It leaves the shared calendar set to dt.
	 */
	public boolean compareDate(long dt) {
        Date base = new Date();
        base.setTime(dt);
	    this.calendar=Calendar.getInstance();
	    this.calendar.setTime(base);
	    if (this.calendar.get(Calendar.DAY_OF_MONTH)<Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
	        return true;
	    }
	    return false;
	} 

	/**
	 * Opens the operator list without changing currentScreen, which keeps the screen it held
	 * before.
	 */
	private static void showOperatorScreen() {
		UIManager.loadScreen("operator.xml",TerminalStore.instance).show();
	}

	/**
	 * Disposes currentScreen before loading the menu chosen by menuVersion: 1 gives main.xml, and
	 * any other value gives main2.xml.
	 */
	private void showMainScreen() {
		this.currentScreen.hide();
		this.currentScreen.dispose();
		this.currentScreen=UIManager.loadScreen((TerminalStore.instance.menuVersion==1) ?"main.xml":"main2.xml",TerminalStore.instance);
		this.currentScreen.show();  			
	}
	
	/**
	 * Releases the UI framework's resources when the frame is removed.
	 */
	public void onRemoved() {
	      UIManager.dispose();
	}
	
	/**
	 * Loads only the base stylesheet; the font-size rule is added later by setFontSize.
	 */
	public void initDesktopStyles() {
        UIManager.loadStyle("style.css");

	}
	
	/**
	 * Registers this object as a frame on the framework's desktop.
	 */
	public void initDesktopContent(Desktop contentPane) {
	        UIManager.getDesktop().pushFrame(this);

	}		
  
}
