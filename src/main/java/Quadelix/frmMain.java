package Quadelix;

import ISIMUI.core.ISIMMIDlet;
import ISIMUI.core.a;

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

import unnamed.aa;
import unnamed.ah;
import unnamed.aj;
import unnamed.at;
import unnamed.ay;
import unnamed.ba;
import unnamed.bd;
import unnamed.bm;
import unnamed.bx;
import unnamed.ca;
import unnamed.cg;
import unnamed.ci;
import unnamed.n;
import unnamed.o;
import unnamed.x;

public class frmMain extends ISIMMIDlet implements bx 
{	
	private cg currentScreen=null;	
	public cg scr;	
	public Hashtable params=new Hashtable();	
	public String result=null;
	public ca pop;
	private Calendar calendar;
	private ci selectedRadio;
	private boolean requestSucceeded;
  private x xmlParser;
  
	private InputStreamReader responseReader;
		
  	public frmMain(){
		
	}
  	
  public boolean onMessage(Object event, Object[] params){
    	if("selectItem".equals(event)){
    		if(this.currentScreen.a_19().a()!=null){
    			this.currentScreen.a_19().a().b_11();
    		} return false;    		
    	} 
    	if("fPayment".equals(event)){
    		if(TerminalStore.instance.config!=null){
    			TerminalStore.instance.currentPayment=new PaymentData();
    			TerminalStore.instance.currentPayment.label=generateID();
    			TerminalStore.instance.active=true;
    			TerminalStore.instance.setOperator(null);
    			this.currentScreen=a.a_8("payment.xml",TerminalStore.instance.currentPayment);    			
    			this.currentScreen.h_4();
    		} else {
    			this.pop=a.a("Пожалуйста обновите конфигурацию");
    		} return false;    		
    	}
    	if("Payment".equals(event)){
    		if(TerminalStore.instance.config!=null){
    			TerminalStore.instance.loadGroups(true); 			
    			a.a_8("group.xml",TerminalStore.instance).h_4();
    		} else {
    			this.pop=a.a("Пожалуйста обновите конфигурацию");
    		} return false;    		
    	}     	
    	if("askInfoClose".equals(event)){
    		TerminalStore.instance.cnMail.resultId=1;
    		TerminalStore.instance.updateCnMail();
    		TerminalStore.instance.reloadMail();
    		
    	}
  	    if("send".equals(event)){
  	    	this.params.put("account",TerminalStore.instance.currentPayment.phoneNumber);
  	    	this.params.put("trnid",TerminalStore.instance.currentPayment.label);
  	    	this.params.put("amount",String.valueOf(TerminalStore.instance.currentPayment.paySum));
  	    	this.params.put("amountnet",String.valueOf(TerminalStore.instance.currentPayment.providerSum));
  	    	this.params.put("curr",String.valueOf(TerminalStore.instance.currentPayment.usdSum));
  	    	this.params.put("srvid",String.valueOf(TerminalStore.instance.currentPayment.commissionFlag));
  	    	this.params.put("sign",getMD5(String.valueOf(TerminalStore.instance.terminalId)+
  	    			TerminalStore.instance.currentPayment.phoneNumber+
  	    			TerminalStore.instance.currentPayment.label+"j"));  	    	
  	    	this.ProcessURLN("pay.php/",null,Integer.parseInt(params[0].toString()),true);
  	    	return false; 
  	    }
  	    if("askDPayment".equals(event)){
  	    	if(TerminalStore.instance.checkNumber(TerminalStore.instance.currentPayment.phoneNumber) && TerminalStore.instance.isAmountInRange()){
  	    		this.pop=a.a("Хотите отложить платеж ?",784,"sendtodelayedpayment",null);
  	    		this.pop.a_30().a("shortcuts","fire");
  	    	} return false;    		
    	}
  	    if("askSend".equals(event)){
  	    	if(TerminalStore.instance.checkNumber(TerminalStore.instance.currentPayment.phoneNumber) && TerminalStore.instance.checkAmountLimits()){
  	    		this.pop=a.a("Отправить платеж ?",1296,"send(21)","askDPayment");
  	    		this.pop.a_30().a("shortcuts","fire");
  	    	} return false;    		
    	}
  	    if("askSendD".equals(event)){
  	    	if((params.length>0)&&(params[0]!=null)){
  	    		TerminalStore.instance.currentPayment=(PaymentData)params[0];
  	    		this.pop=a.a("Хотите отправить платеж ?",784,"send(22)",null);
  	    		this.pop.a_30().a("shortcuts","fire");
  	    	} return false;    		
    	}  	    
  	    if("SaveAndClose".equals(event)){
  	    	TerminalStore.instance.currentPayment.createdDate=getDate();
  	    	TerminalStore.instance.savePayment();
  	    	TerminalStore.instance.selectedId=null;
  	    	if(TerminalStore.instance.active) {
  	    		TerminalStore.instance.active=false;
  	    		this.showMainScreen();
  	    	} else {
  	    		showOperatorScreen();
  	    	} return false;    		
    	}
  	    if("SaveAndNew".equals(event)){
  	    	TerminalStore.instance.currentPayment.createdDate=getDate();
  	    	TerminalStore.instance.savePayment();
  	    	if(TerminalStore.instance.active) {
  	    		TerminalStore.instance.currentPayment=new PaymentData();
  	    		TerminalStore.instance.currentPayment.label=generateID();
  	    		TerminalStore.instance.setOperator(null);
  	    	} else {
  	    		TerminalStore.instance.currentPayment=new PaymentData();
  	    		TerminalStore.instance.currentPayment.label=generateID();
  	    		TerminalStore.instance.setOperator(TerminalStore.instance.selectedId);
  	    	}
  	    	this.scr.i_3();
  	    	this.currentScreen.e_2();
  	    	this.currentScreen=a.a_8("payment.xml",TerminalStore.instance.currentPayment);
  	    	this.currentScreen.h_4(); 	    	
  	    	return false;    		
    	}
  	    if("sendtodelayedpayment".equals(event)){  	    	  	    
  	    	TerminalStore.instance.cancelDpayment();
  	    	if(TerminalStore.instance.active) {
  	    		TerminalStore.instance.currentPayment=new PaymentData();
  	    		TerminalStore.instance.currentPayment.label=generateID();
  	    		TerminalStore.instance.setOperator(null);
  	    	} else {
  	    		TerminalStore.instance.currentPayment=new PaymentData();
  	    		TerminalStore.instance.currentPayment.label=generateID();
  	    		TerminalStore.instance.setOperator(TerminalStore.instance.selectedId);
  	    	}
  	    	this.currentScreen.e_2();
  	    	this.currentScreen=a.a_8("payment.xml",TerminalStore.instance.currentPayment);
  	    	this.currentScreen.h_4(); 
  	    	return false;  
  	    }
  	    if("SaveAndDelete".equals(event)){
  	    	TerminalStore.instance.removeDpayment();
  	    	TerminalStore.instance.currentPayment.createdDate=getDate();
  	    	TerminalStore.instance.savePayment();
  	    	scr.i_3();
  	    	this.currentScreen.h_4(); 
  	    	return false;  
  	    }
  	    if("cleartraffic".equals(event)){
  	    	TerminalStore.instance.trafficIn=0;
  	    	TerminalStore.instance.trafficOut=0;
  	    	TerminalStore.instance.notifyChange("trafficin");
  	    	TerminalStore.instance.notifyChange("trafficout");
  	    	TerminalStore.instance.notifyChange("trafficall");
  	    	return false;    		
    	}
  	    if("checkNumber".equals(event)){
  	    	if((params!=null)&&(params.length>0)){
  	    		TerminalStore.instance.currentPayment=(PaymentData)params[0];
  	    		this.params.put("payid",TerminalStore.instance.currentPayment.totalSum);
  	    		this.ProcessURLN("check.php/", null, 3, true);
  	    		
  	    	} else {
  	    		this.pop=a.a("Нет платежей к обновлению");
  	    		this.pop.a_30().a("shortcuts","fire");
  	    	} 
  	    	return false; 
  	    }
  	    if("checkAll".equals(event)){
  	    	if((TerminalStore.instance.countRecords("payments")>0)&&
  	    			(TerminalStore.instance.getPaymentIds()!=null)){
  	    		this.params.put("payid",TerminalStore.instance.getPaymentIds());
  	    		this.ProcessURLN("check.php/", null, 3, true);
  	    		
  	    		
  	    	} else {
  	    		this.pop=a.a("Нет платежей к обновлению");  	    		
  	    		this.pop.a_30().a("shortcuts","fire");
  	    	} return false;
    	}
  	    
  	    if("findOp".equals(event)){
  	    	TerminalStore.instance.currentPayment.phoneNumber=params[0].toString();   
  	    	TerminalStore.instance.currentPayment.refresh("cBalanceenb");
    		TerminalStore.instance.currentPayment.refresh("dpayenb");
  	    	if(TerminalStore.instance.active){
	    	  	TerminalStore.instance.selectOperatorByPrefix(params[0].toString());
	    	  	TerminalStore.instance.currentPayment.refresh("cBalanceenb");
	    		TerminalStore.instance.currentPayment.refresh("dpayenb");
  	    	} if(!TerminalStore.instance.active){
  	    		if((TerminalStore.instance.selectedId!=null)&&
  	    		(TerminalStore.instance.selectedId.code==98)){
  	    			TerminalStore.instance.currentPayment.refresh("mask");
  	    		}
  	    	} return false;     		
    	}
  	    
  	    if("calc".equals(event)){
  	    	String pay="0";
  	    	String pro="";
  	    	if((((ay)currentScreen.b_4("txtPaysums")).a__2()!=null)&&
  	    			(((ay)currentScreen.b_4("txtPaysums")).a__2().length()!=0)) {
  	    		pay=((ay)currentScreen.b_4("txtPaysums")).a__2();
  	    	}  
  	    	if((((ay)currentScreen.b_4("txtPaysumd")).a__2()!=null)&&
  	    			(((ay)currentScreen.b_4("txtPaysumd")).a__2().length()!=0)){ 
  	    		if(((ay)currentScreen.b_4("txtPaysumd")).a__2().length()==1){
	  	    		pro=".0"+((ay)currentScreen.b_4("txtPaysumd")).a__2();
	  	    	} else {
	  	    		pro="."+((ay)currentScreen.b_4("txtPaysumd")).a__2();
	  	    	}  	    		
  	    	} 
  	    	TerminalStore.instance.updateFromAmount(pay+pro);
  	    	return false; 
  	    } 
  	   if("calcpay".equals(event)){
  		 try{
  		    TerminalStore.instance.updateFromAmount((params[0]==null)||
  				 (params[0].toString().length()<=0)?"0":params[0].toString());
  		    
  	     } catch(Exception ex){} 
  		  
  	   }
  	   if("calcprov".equals(event)){
 		 try{
 		    TerminalStore.instance.updateFromPaySum((params[0]==null)||
 				 (params[0].toString().length()<=0)?"0":params[0].toString());
 		    
 	     }catch(Exception ex){} 
 		  
 	   }
  	   if("calcusd".equals(event)){
 		 try{
 		    TerminalStore.instance.updateFromCommission((params[0]==null)||
 				 (params[0].toString().length()<=0)?"0":params[0].toString()); 
 		    
 	     }catch(Exception ex){} 
 		     		  
 	   }
  	   if("cbalance".equals(event)){
  		    if(TerminalStore.instance.checkNumber(TerminalStore.instance.currentPayment.phoneNumber)){
  		    	this.params.put("account",TerminalStore.instance.currentPayment.phoneNumber);
	    	  	this.params.put("srvid",String.valueOf(TerminalStore.instance.currentPayment.commissionFlag));
	    	  	this.ProcessURLN("accountinfo.php/",null,5,true); 
  		    } return false;      		  
 	   }     	    
  	    if("showOperators".equals(event)){
  	    	if((params.length>0)&&(params[0]!=null)){
  	    		TerminalStore.instance.currentGroup=(ListItem)params[0];
  	    		if(TerminalStore.instance.currentGroup.priority==0){
  	    			TerminalStore.instance.currentPayment=new PaymentData();
  	    			TerminalStore.instance.currentPayment.label=generateID();
  	    			TerminalStore.instance.active=true;
  	    			TerminalStore.instance.setOperator(null);
  	    			this.currentScreen=a.a_8("payment.xml",TerminalStore.instance.currentPayment); 
  	    			this.currentScreen.h_4();
  	    		} else {
	  	    		TerminalStore.instance.loadGroupOperators();  	    		  	    		  	    		
	  	    		this.currentScreen=a.a_8("operator.xml",TerminalStore.instance); 
	  	    		this.currentScreen.a(TerminalStore.instance.currentGroup.name);
	  	    		this.currentScreen.h_4();
  	    		}
  	    	} return false;    		
    	}   	    
  	    if("goPay".equals(event)){
  	    	if((params.length>0)&&(params[0]!=null)){
  	    		TerminalStore.instance.active=false;
  	    		TerminalStore.instance.currentPayment=new PaymentData();
  	    		TerminalStore.instance.currentPayment.label=generateID();
	    		TerminalStore.instance.setOperator((Provider)params[0]);
	    		this.currentScreen=a.a_8("payment.xml",TerminalStore.instance.currentPayment);   	    		
	    		this.currentScreen.h_4();
  	    	} return false;    		
    	} 	    	    
  	    if("backMain".equals(event)){
  	    	if((params!=null)&&(params.length>0)&&(params[0]!=null)){
  	    		TerminalStore.instance.clearStore(params[0].toString());
  	    	} this.showMainScreen();
  	    	return false;    		
    	}  	    
  	    
  	    if("return".equals(event)){
  	    	TerminalStore.instance.currentPayment=null;
  	    	TerminalStore.instance.selectedId=null;
  	    	if(TerminalStore.instance.active) {
  	    		TerminalStore.instance.active=false;
  	    		this.showMainScreen();
  	    	} else {
  	    		showOperatorScreen();
  	    	} 
  	    	return false;  
  	    }  	        	    
  	    
  	  if("cPayment".equals(event)){
		if(TerminalStore.instance.config!=null){
			TerminalStore.instance.loadPayments();
			this.scr=a.a_8("cPayment.xml",TerminalStore.instance);
			this.scr.h_4();
		} else {
			this.pop=a.a("Пожалуйста обновите конфигурацию");
		} return false;    		
	}
    if("askDelete".equals(event)){
  		if(params.length>0){
  			TerminalStore.instance.currentPayment=(PaymentData)params[0];
	  		this.pop=a.a("Хотите удалить платеж ?",784,"delete",null);
	  		this.pop.a_30().a("shortcuts","fire");
  		} return false;    		
  	}	
    if("delete".equals(event)){
    	if(TerminalStore.instance.currentPayment!=null){
    		TerminalStore.instance.deletePayment(TerminalStore.instance.currentPayment);
    		TerminalStore.instance.currentPayment=null;
    	}    	
  		return false;
	}
    if("askClear".equals(event)){    		
  		this.pop=a.a("Хотите удалить все платежы ?",784,"clearPayments",null);
  		this.pop.a_30().a("shortcuts","fire");
  		return false;    		
  	}
    if("clearPayments".equals(event)){    		
  		TerminalStore.instance.paymentCount=0;
  		TerminalStore.instance.clearStore("payments");
  		TerminalStore.instance.totalPaid=0.0;
  		TerminalStore.instance.notifyChange("tc");
  		TerminalStore.instance.notifyChange("ts1");
  		TerminalStore.instance.notifyChange("hasPayments");
  		TerminalStore.instance.deleteStore("DBpayments");
  		return false;    		
  	}	
    if("dPayment".equals(event)){    		
  		TerminalStore.instance.loadDpayments();
  		this.currentScreen=a.a_8("dpayment.xml",TerminalStore.instance);
	    this.currentScreen.h_4();
  		return false;    		
  	}
    if("askDDelete".equals(event)){
  		if((params.length>0)&&(params[0]!=null)){
  			TerminalStore.instance.currentPayment=(PaymentData)params[0];
	  		this.pop=a.a("Хотите удалить платеж ?",784,"Ddelete",null);
	  		this.pop.a_30().a("shortcuts","fire");
  		} return false;    		
  	}	
    if("Ddelete".equals(event)){
    	if(TerminalStore.instance.currentPayment!=null){
    		TerminalStore.instance.removeDpayment();    	
    	}    	
  		return false;
	}
    if("askDClear".equals(event)){    		
  		this.pop=a.a("Хотите удалить все платежы ?",784,"clearDPayments",null);
  		this.pop.a_30().a("shortcuts","fire");
  		return false;    		
  	}
    if("clearDPayments".equals(event)){    		 		
  		TerminalStore.instance.deleteStore("DBdpayments");
  		TerminalStore.instance.clearStore("dpayments");
  		TerminalStore.instance.notifyChange("hasDPayments");
  		return false;    		
  	}	  
    if("Reports".equals(event)){
    	this.currentScreen=a.a_8("reports.xml",null);    	
    	this.currentScreen.h_4();
    	return false;  
    }
    if("returnR".equals(event)){
    	this.showMainScreen();
    } 
    if("askSearch".equals(event)){
    	this.calendar=Calendar.getInstance();
    	this.currentScreen=a.a_8("rSearchNumber.xml",null);
    	((ay)this.currentScreen.b_4("txtDay")).a(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
  		((ay)this.currentScreen.b_4("txtMonth")).a(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
  		((ay)this.currentScreen.b_4("txtYear")).a(String.valueOf(this.calendar.get(Calendar.YEAR)));
  		((ay)this.currentScreen.b_4("txtDay2")).a(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
  		((ay)this.currentScreen.b_4("txtMonth2")).a(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
  		((ay)this.currentScreen.b_4("txtYear2")).a(String.valueOf(this.calendar.get(Calendar.YEAR)));
  		this.currentScreen.h_4(); 
    	return false;  
    }
    if("search".equals(event)){
  	    if((params[0]!=null)&&(params[0].toString().trim().length()>0)){
  	    	TerminalStore.instance.notice=params[0].toString();
  	    	TerminalStore.instance.pageNumber=1;
  	    	this.params.put("r","1");
  	    	this.params.put("p","1");
  	    	this.params.put("ps",String.valueOf(TerminalStore.instance.pageSize));
  	    	this.params.put("n",params[0].toString());
  	    	this.params.put("t",(selectedRadio==null)?"1":selectedRadio.d());
  	    	this.params.put("d1",GetDate());
  	    	this.params.put("d2",getSecondDate());
  	    	this.ProcessURLN("report.php/","sResult.xml",30,true);  
  	    } return false;  
    }

    if("askDaily".equals(event)){
    	this.currentScreen=a.a_8("rDaily.xml",null);
    	((ay)this.currentScreen.b_4("txtDay")).a(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
  		((ay)this.currentScreen.b_4("txtMonth")).a(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
  		((ay)this.currentScreen.b_4("txtYear")).a(String.valueOf(this.calendar.get(Calendar.YEAR)));
  		this.currentScreen.h_4();
    	return false;  
    }
    if("daily".equals(event)){
	  	TerminalStore.instance.notice=null;
	  	TerminalStore.instance.pageNumber=1;
	  	this.params.put("r","1");
	  	this.params.put("p","1");
	  	this.params.put("n","");
	  	this.params.put("ps",String.valueOf(TerminalStore.instance.pageSize));
	  	this.params.put("t",(selectedRadio==null)?"1":selectedRadio.d());
	  	this.params.put("d1",GetDate());	  	
	  	this.ProcessURLN("report.php/","sResult.xml",0,true); 
	  	return false;
  }
  
  if("rnp".equals(event)){
	  if(("2".equals(params[0].toString()))&&
			  (TerminalStore.instance.pageNumber!=1)){
		  	TerminalStore.instance.clearStore("sResult");
		  	TerminalStore.instance.pageNumber--;
		  	this.params.put("r","1");
	    	this.params.put("p",String.valueOf(TerminalStore.instance.pageNumber));
	    	this.params.put("ps",String.valueOf(TerminalStore.instance.pageSize));
	    	this.params.put("n",(TerminalStore.instance.notice==null)?"":TerminalStore.instance.notice);
	    	this.params.put("t",(selectedRadio==null)?"1":selectedRadio.d());
	    	this.params.put("d1",GetDate());
	    	if(TerminalStore.instance.notice!=null) {
	    		this.params.put("d2",getSecondDate());
	    	} 	
	    	this.ProcessURLN("report.php/",null,0,true); 	    	
	    } 
	  if(("3".equals(params[0].toString()))&&
				(TerminalStore.instance.pageNumber<
				 TerminalStore.instance.paymentCount/TerminalStore.instance.pageSize+
				 ((TerminalStore.instance.paymentCount%TerminalStore.instance.pageSize)>0?1:0))){
			  	TerminalStore.instance.clearStore("sResult");
			  	TerminalStore.instance.pageNumber++;	
			  	this.params.put("r","1");
		    	this.params.put("p",String.valueOf(TerminalStore.instance.pageNumber));
		    	this.params.put("ps",String.valueOf(TerminalStore.instance.pageSize));
		    	this.params.put("n",(TerminalStore.instance.notice==null)?"":TerminalStore.instance.notice);
		    	this.params.put("t",(selectedRadio==null)?"1":selectedRadio.d());
		    	this.params.put("d1",GetDate());
		    	if(TerminalStore.instance.notice!=null) {
		    		this.params.put("d2",getSecondDate());
		    	} 
		    	this.ProcessURLN("report.php/",null,0,true); 		    	
		    } return false;   	    
	}

	if("askStats".equals(event)){
	  	this.currentScreen=a.a_8("rStats.xml",null);
	  	this.currentScreen.a("История кассы");
	  	this.currentScreen.a_29().a("Sstats");
	  	 	
	  	((ay)this.currentScreen.b_4("txtDay")).a(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
		((ay)this.currentScreen.b_4("txtMonth")).a(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
		((ay)this.currentScreen.b_4("txtYear")).a(String.valueOf(this.calendar.get(Calendar.YEAR)));
		((ay)this.currentScreen.b_4("txtDay2")).a(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
		((ay)this.currentScreen.b_4("txtMonth2")).a(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
		((ay)this.currentScreen.b_4("txtYear2")).a(String.valueOf(this.calendar.get(Calendar.YEAR)));
	  	this.currentScreen.h_4();
	  	return false;  
	}
	if("Sstats".equals(event)){
		this.params.put("r","3");
    	this.params.put("t",(selectedRadio==null)?"1":selectedRadio.d());
    	this.params.put("d1",GetDate());
    	this.params.put("d2",getSecondDate());
		this.ProcessURLN("report.php/","stResult.xml",0,true); 
		
    	return false;   		  
	}
	
	if("askCredits".equals(event)){
	  	this.currentScreen=a.a_8("rStats.xml",null);
	  	this.currentScreen.a("История погашения");	  	 	
	  	this.currentScreen.a_29().a("Scredits");
	  	((ay)this.currentScreen.b_4("txtDay")).a(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
		((ay)this.currentScreen.b_4("txtMonth")).a(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
		((ay)this.currentScreen.b_4("txtYear")).a(String.valueOf(this.calendar.get(Calendar.YEAR)));
		((ay)this.currentScreen.b_4("txtDay2")).a(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
		((ay)this.currentScreen.b_4("txtMonth2")).a(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
		((ay)this.currentScreen.b_4("txtYear2")).a(String.valueOf(this.calendar.get(Calendar.YEAR)));
	  	this.currentScreen.h_4();
	  	return false;  
	}
	if("Scredits".equals(event)){
		this.params.put("r","6");
    	this.params.put("t",(selectedRadio==null)?"1":selectedRadio.d());
    	this.params.put("d1",GetDate());
    	this.params.put("d2",getSecondDate());
		this.ProcessURLN("report.php/","crResult.xml",0,true); 
		
    	return false;   		  
	}
	
	if("askTurnOver".equals(event)){
	  	this.currentScreen=a.a_8("rStats.xml",null);
	  	this.currentScreen.a("Оборот за период");
	  	this.currentScreen.a_29().a("Sturnover");
	  	 	
	  	((ay)this.currentScreen.b_4("txtDay")).a(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
		((ay)this.currentScreen.b_4("txtMonth")).a(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
		((ay)this.currentScreen.b_4("txtYear")).a(String.valueOf(this.calendar.get(Calendar.YEAR)));
		((ay)this.currentScreen.b_4("txtDay2")).a(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
		((ay)this.currentScreen.b_4("txtMonth2")).a(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
		((ay)this.currentScreen.b_4("txtYear2")).a(String.valueOf(this.calendar.get(Calendar.YEAR))); 		
	  	this.currentScreen.h_4();
	  	return false;  
	}
		
	if("Sturnover".equals(event)){
		this.params.put("r","4");
    	this.params.put("t",(selectedRadio==null)?"1":selectedRadio.d());
    	this.params.put("d1",GetDate());
    	this.params.put("d2",getSecondDate());
		this.ProcessURLN("report.php/","tResult.xml",0,true); 
		
    	return false;   		  
	}
	if("askCancels".equals(event)){
	  	this.currentScreen=a.a_8("rStats.xml",null);
	  	this.currentScreen.a("Отчет по отменам");	  	 	
	  	this.currentScreen.a_29().a("Scancel");
	  	
	  	((ay)this.currentScreen.b_4("txtDay")).a(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
		((ay)this.currentScreen.b_4("txtMonth")).a(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
		((ay)this.currentScreen.b_4("txtYear")).a(String.valueOf(this.calendar.get(Calendar.YEAR)));
		((ay)this.currentScreen.b_4("txtDay2")).a(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
		((ay)this.currentScreen.b_4("txtMonth2")).a(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
		((ay)this.currentScreen.b_4("txtYear2")).a(String.valueOf(this.calendar.get(Calendar.YEAR))); 		
	  	this.currentScreen.h_4();
	  	return false;  
	}
		
	if("Scancel".equals(event)){
		this.params.put("r","5");
    	this.params.put("t",(selectedRadio==null)?"1":selectedRadio.d());
    	this.params.put("d1",GetDate());
    	this.params.put("d2",getSecondDate());
		this.ProcessURLN("report.php/","cResult.xml",0,true); 
		
    	return false;   		  
	}
	
	if("showRd".equals(event)){
		if((params!=null)&&(params.length>0)&&(params[0] instanceof PaymentData)){
				TerminalStore.instance.currentPayment=(PaymentData)params[0];			
				a.a_8(params[1].toString()+".xml",TerminalStore.instance.currentPayment).h_4(); 					
	    	}
		return false;
	}
	
	if("showRd2".equals(event)){
		if((params!=null)&&(params.length>0)&&(params[0] instanceof PaymentData)){
				TerminalStore.instance.currentPayment=(PaymentData)params[0];
				TerminalStore.instance.selectOperatorById(TerminalStore.instance.currentPayment.commissionFlag);
				a.a_8(params[1].toString()+".xml",TerminalStore.instance.currentPayment).h_4(); 					
	    	}
		return false;
	}
	
	if("askCancel".equals(event)){		
		this.pop=a.a("Действительно хотите отменить платеж ?",784,"cancel",null);
		this.pop.a_30().a("shortcuts","fire");    		
	  	return false;  
	}
	
	if("askCancel2".equals(event)){
		a.a_8("cancel.xml",TerminalStore.instance.currentPayment).h_4(); 
		return false;  
	}
	
	if("focusR".equals(event)){		
		if(selectedRadio!=null){
			selectedRadio.a("radio_u.png");
		} selectedRadio=(ci)this.currentScreen.b_4(params[0].toString());
		selectedRadio.a("radio_s.png");  
		if("7".equals(params[0])||"6".equals(params[0])){
			this.currentScreen.b_4("cndate").a("visible","true");
		} else {
			this.currentScreen.b_4("cndate").a("visible","false");
		}
		return false;  
	}	
	if("cancel".equals(event))  {
  	    this.params.put("payid",TerminalStore.instance.currentPayment.totalSum);
  	    this.params.put("srvid",String.valueOf(TerminalStore.instance.currentPayment.commissionFlag));
  	  	this.params.put("action","1");
  	  	this.ProcessURLN("cancel.php/",null,4,true);
  	  	return false;
	} 
	
	if("cancel2".equals(event))  {
		if((params[0]!=null)&&(params[0].toString().length()>0)&&
		   (TerminalStore.instance.checkNumber(params[0].toString()))){
	  	    this.params.put("payid",TerminalStore.instance.currentPayment.totalSum);
	  	    this.params.put("provid",String.valueOf(TerminalStore.instance.currentPayment.commissionFlag));
	  	  	this.params.put("action","2");
	  	  	this.params.put("caccount",params[0]);
	  	  	this.ProcessURLN("cancel.php/",null,4,true);		
		} return false;
	} 
	
	if("backR".equals(event)) {
		if(this.scr!=null){
			this.scr.i_3();
			this.scr.e_2();
		}
		TerminalStore.instance.clearStore("sResult");
		this.currentScreen.h_4(); 
		return false;  
	}
	if("rtn".equals(event)) {		
		this.scr.h_4();
		return false;  
	}
	
	
	
	if("Balance".equals(event)){
	  	this.params.put("updatedate",updateDate());  	  	
	  	this.ProcessURLN("balance.php/",null,55,true);
	  	return false;  
	}
	
	if("Mail".equals(event)){
  	    if(TerminalStore.instance.config!=null){
	  	    TerminalStore.instance.loadMail();
	  	    this.currentScreen=a.a_8("mail.xml",TerminalStore.instance);
	  	    this.currentScreen.h_4();
  	    } else {
  	    	this.pop=a.a("Пожалуйста обновите конфигурацию");
  	    } return false;  
  	}
	if("openMail".equals(event)){
  	    if((params.length>0)&&(params[0]!=null)){
  	    	TerminalStore.instance.currentMail = (ResultRecord)params[0];
			if(TerminalStore.instance.currentMail.resultId==0){
				TerminalStore.instance.currentMail.resultId=1;
				TerminalStore.instance.currentMail.refresh("id");
	  	    	TerminalStore.instance.updateMail();
			} 
			this.scr=a.a_8("msg.xml",TerminalStore.instance.currentMail);
			this.scr.a_29().a("close");
			this.scr.h_4();
  	    } return false;  
  	}	
	if("getMail".equals(event)){
		this.ProcessURLN("mail.php/",null,6,true);		
		return false;  
	}
	
	if("mailDel".equals(event)){
	  	TerminalStore.instance.currentMail = (ResultRecord)params[0];
		TerminalStore.instance.deleteMail();
		return false;  
	}
	
	if("mailClear".equals(event)){
		TerminalStore.instance.deleteStore("DBmail");
		TerminalStore.instance.clearStore("mail");
		TerminalStore.instance.cnMail=null;
		return false;  
	}
	
	if("Extra".equals(event)){
  	    this.currentScreen=a.a_8("extra.xml",null);
  	    this.currentScreen.h_4();
  	    return false;  
  	}
	
	if("currency".equals(event)){
		TerminalStore.instance.loadCurrencies();
  	    this.currentScreen=a.a_8("currency.xml",TerminalStore.instance);
  	    this.currentScreen.h_4();
  	    return false;  
  	}
	
	if("traffic".equals(event)){		
  	    this.currentScreen=a.a_8("traffic.xml",TerminalStore.instance);
  	    this.currentScreen.h_4();
  	    return false;  
  	}
	
	if("getCurrency".equals(event)){
		TerminalStore.instance.deleteStore("DBcurrency");
		this.ProcessURLN("currency.php/",null,Integer.parseInt(params[0].toString()),true);
		
		
		return false;  
	}
	
	if("Settings".equals(event)){
  	    this.currentScreen=a.a_8("settings.xml",null);
  	    this.currentScreen.h_4();
  	    return false;  
  	}
	
	if("getConfig".equals(event)){
		this.params.put("version",ISIMMIDlet.getDefault().getAppVersion());
	    this.params.put("Phone",a.a_4().a_6());
	    this.params.put("width",String.valueOf(a.a_4().getWidth()));
	    this.params.put("height",String.valueOf(a.a_4().getHeight()));
	    TerminalStore.instance.deleteStore("DBcurrency");
		TerminalStore.instance.deleteStore("DBoperator");
		TerminalStore.instance.deleteStore("DBgroup");
		this.ProcessURLN("conf.php/",null,1,true); 		
		return false;  
	}
	
	if("comission".equals(event)){		
		TerminalStore.instance.loadGroups(false); 			
		this.currentScreen=a.a_8("comission.xml",TerminalStore.instance);
		this.currentScreen.h_4();
		return false;  
	}
	
	if("showOperatorsCom".equals(event)){		
		if(params[0]!=null){
			TerminalStore.instance.currentGroup=(ListItem)params[0];
			TerminalStore.instance.loadGroupOperators();			
			this.scr=a.a_8("operatorcom.xml",TerminalStore.instance);
			this.scr.h_4();					
		} return false;  
	}
	
	if("changeComAll".equals(event)){
		if(params.length>0){
			TerminalStore.instance.setOperatorCode((params[0].toString().length()==0)?"0":params[0].toString());
		} 
		return false;  
	}
	
	if("changeCom".equals(event)){
		TerminalStore.instance.selectedId=(Provider)params[0];
		TerminalStore.instance.selectedId.commission=(params[1].toString().trim().length()>0)?params[1].toString():"0";
		return false;  
	}
	
	if("saveComission".equals(event)){		
		TerminalStore.instance.saveAllOperators();
		TerminalStore.instance.loadOperatorList();
		this.pop=a.a("Комиссия успешно установлена",64,null,null);	        
	    this.pop.a_30().a("shortcuts","fire");				
		return false;  
	}
	
	if("saveComissionAll".equals(event)){		
		TerminalStore.instance.updateOperatorCodes((params[0].toString().length()==0)?"0":params[0].toString());
		TerminalStore.instance.loadOperatorList();
		this.pop=a.a("Комиссия успешно установлена",64,null,null);	        
	    this.pop.a_30().a("shortcuts","fire");				
		return false;  
	}
	
	if("Info".equals(event)){
  	    if(TerminalStore.instance.config!=null){
  	    	this.scr=a.a_8("msg.xml",null);
	    	((n)this.scr.b_4("msg")).a(TerminalStore.instance.aboutHtml);
			this.scr.a("О программе");
			this.scr.a_29().b_4("fmenu").a("text","Проверить...");
			this.scr.a_29().a("checkUpdate");
			this.scr.b_13().a_22(new aj().a("Назад"));
			this.scr.b_13().a("backMain");
			this.scr.h_4();	  	   
  	    } else {
  	    	this.pop=a.a("Пожалуйста обновите конфигурацию");
  	    } return false;  
  	}
	
	if("checkUpdate".equals(event)){
		this.params.put("version",ISIMMIDlet.getDefault().getAppVersion());
	    this.params.put("Phone",a.a_4().a_6());
	    this.params.put("width",String.valueOf(a.a_4().getWidth()));
	    this.params.put("height",String.valueOf(a.a_4().getHeight()));
	    this.ProcessURLN("Update.php/",null,9,true); 
		return false;  
	}
	
	
	if("over".equals(event)){
		this.currentScreen.a(params[0].toString());
									
		return false;  
	}
	
	if("prog".equals(event)){		
		this.scr=a.a_8("prog.xml",TerminalStore.instance);		  	    	
	    this.scr.b_4("chMenu").a("value",String.valueOf(TerminalStore.instance.dataVersion));
	    this.scr.b_4("chMask").a("selected",TerminalStore.instance.cnInfoEnabled?"true":"false");
	    this.scr.b_4("chDelim").a("selected",TerminalStore.instance.alertsEnabled?"true":"false");
	    this.scr.b_4("chCalc").a("selected",TerminalStore.instance.confirmEnabled?"true":"false");
	    this.scr.h_4();					
		return false;  
	}
	
	if("setFontSize".equals(event)){
		TerminalStore.instance.fontSize=Integer.parseInt(params[0].toString());
		this.setFontSize();
		return false;  
	}
	
	if("saveprog".equals(event)){
		if(params.length>0){
			TerminalStore.instance.maxPayments=((params[0]==null)||(params[0].toString().trim().length()<=0))?0:Integer.parseInt(params[0].toString()); 
			TerminalStore.instance.pageSize=((params[1]==null)||(params[1].toString().trim().length()<=0))?0:Integer.parseInt(params[1].toString());
			
			TerminalStore.instance.dataVersion=Integer.parseInt(params[2].toString());
			TerminalStore.instance.cnInfoEnabled=at.a(params[3].toString());
			TerminalStore.instance.alertsEnabled=at.a(params[4].toString());
			TerminalStore.instance.confirmEnabled=at.a(params[5].toString());
			TerminalStore.instance.fontSize=Integer.parseInt(params[6].toString());
			this.setFontSize();
			TerminalStore.instance.saveSettings();
			this.pop=a.a("Изменение успешно сохранены",64,"close",null);	        
		} return false;  
	} 
	
	if("settings_sms".equals(event)){
		this.ProcessURLN("subscriptions_get.php/", null, 12, false);				
		return false;  
	}
	
	if("close".equals(event)){
		if(params.length>0){
    		TerminalStore.instance.clearStore(params[0].toString());
    	} 
		if(this.scr!=null){
			this.scr.i_3();
			this.scr.e_2();
		}
  	    this.currentScreen.h_4();
		return false;  
	}

	if("backGroup".equals(event)) {
		TerminalStore.instance.clearStore("operators");
		TerminalStore.instance.currentGroup=null;
		this.currentScreen=a.a_8("group.xml",TerminalStore.instance);		
  	    this.currentScreen.h_4();
		return false;  
	}
	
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
	
	if("checkPin".equals(event)){	    	  	   	    	
  	   	 if(params[0]!=null){
  	   		if(TerminalStore.instance.pin==null?params[0].toString()==null:
  	   		   TerminalStore.instance.pin.equals(params[0].toString())){
  	    		this.showMainScreen();
  	   		}  	   		 	    	
  	   	 } return false;  
	}
	
	if("pin".equals(event))  {
		if("-1".equals(TerminalStore.instance.pin)){
			this.currentScreen=a.a_8("newPin.xml",null);
			this.currentScreen.b_4("pn").a("visible","false");
			this.currentScreen.h_4();
		} else {
			this.currentScreen=a.a_8("newPin.xml",null);
		    this.currentScreen.h_4();
		} return false;  
	} 
	
	if("close".equals(event)) {
		if(this.scr!=null){
			this.scr.i_3();
			this.scr.e_2();
		}
		this.currentScreen.h_4();
		return false;  
	}
		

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
	
	if("auth".equals(event)){
		a.a_8("login.xml",TerminalStore.instance).h_4();
		return false;  
	}
	
	if("savePin".equals(event)){
		if("-1".equals(TerminalStore.instance.pin)){
	  	    if((params.length>0)&&(params[0]!=null)&&
	  	       (params[0].toString().trim().length()>0)){
		    	TerminalStore.instance.pin=params[0].toString();
	  	    	TerminalStore.instance.saveSettings();
	  	    	this.pop=a.a("Изменение успешно сохранены");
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
	
	if("open".equals(event)){	
		if((params!=null)&&(params.length>1)&&(params[1]!=null)){
			TerminalStore.instance.clearStore(params[1].toString());
		}
		if((params!=null)&&(params[0]!=null)){
		  	this.scr=a.a_8(params[0].toString()+".xml",null);
		  	this.scr.h_4();
		}
	}
		
	if("askQuit".equals(event)){
		this.pop=a.a("Дествительно хотите выйти ?",784,"!exit",null);
		this.pop.a_30().a("shortcuts","fire");
  		return false;    		
  	}
	
  	if("update".equals(event)){	    	  	    	
  	 	try {					
			this.platformRequest(params[0].toString());				
			this.notifyDestroyed();
		} catch (ConnectionNotFoundException ex) {}
		return false;  
	}
  	return true;
  }
  
  public void Validate(){
		String day = "";
		String month = "";
		String year = "";
		day = (((ay)this.currentScreen.b_4("txtDay")).a__2());
  		if(day.length()==0 || 
  		   Integer.parseInt(day)<=0 || Integer.parseInt(day)>31){
  			((ay)this.currentScreen.b_4("txtDay")).a(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
  		}
  		month = (((ay)this.currentScreen.b_4("txtMonth")).a__2());
  		if(month.length()==0 || 
   		   Integer.parseInt(month)<=0 || Integer.parseInt(month)>12){
  			((ay)this.currentScreen.b_4("txtMonth")).a(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
  		}
  		year = (((ay)this.currentScreen.b_4("txtYear")).a__2());
  		if(year.length()==0 || 
  				Integer.parseInt(year)<=2000 || Integer.parseInt(year)>2038){
  			((ay)this.currentScreen.b_4("txtYear")).a(String.valueOf(this.calendar.get(Calendar.YEAR)));
  		}
	}
  
  public String GetDate(){
		String day = "";
		String month = "";
		String year = "";
		day = (((ay)this.currentScreen.b_4("txtDay")).a__2());
  		if(day.length()==0 || 
  		   Integer.parseInt(day)<=0 || Integer.parseInt(day)>31){
  			((ay)this.currentScreen.b_4("txtDay")).a(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
  			day=String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH));
  		}
  		month = (((ay)this.currentScreen.b_4("txtMonth")).a__2());
  		if(month.length()==0 || 
   		   Integer.parseInt(month)<=0 || Integer.parseInt(month)>12){
  			((ay)this.currentScreen.b_4("txtMonth")).a(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
  			month=String.valueOf(this.calendar.get(Calendar.MONTH)+1);
  		}
  		year = (((ay)this.currentScreen.b_4("txtYear")).a__2());
  		if(year.length()==0 || 
  				Integer.parseInt(year)<=2000 || Integer.parseInt(year)>2038){
  			((ay)this.currentScreen.b_4("txtYear")).a(String.valueOf(this.calendar.get(Calendar.YEAR)));
  			year=String.valueOf(this.calendar.get(Calendar.YEAR));
  		}
  		return day+"."+month+"."+year;
	}
  
  private String getSecondDate(){
		String day = "";
		String month = "";
		String year = "";
		day = (((ay)this.currentScreen.b_4("txtDay2")).a__2());
  		if(day.length()==0 || 
  		   Integer.parseInt(day)<=0 || Integer.parseInt(day)>31){
  			((ay)this.currentScreen.b_4("txtDay2")).a(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
  			day=String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH));
  		}
  		month = (((ay)this.currentScreen.b_4("txtMonth2")).a__2());
  		if(month.length()==0 || 
   		   Integer.parseInt(month)<=0 || Integer.parseInt(month)>12){
  			((ay)this.currentScreen.b_4("txtMonth2")).a(String.valueOf(this.calendar.get(Calendar.MONTH)+1));
  			month=String.valueOf(this.calendar.get(Calendar.MONTH)+1);
  		}
  		year = (((ay)this.currentScreen.b_4("txtYear2")).a__2());
  		if(year.length()==0 || 
  				Integer.parseInt(year)<=2000 || Integer.parseInt(year)>2038){
  			((ay)this.currentScreen.b_4("txtYear2")).a(String.valueOf(this.calendar.get(Calendar.YEAR)));
  			year=String.valueOf(this.calendar.get(Calendar.YEAR));
  		}
  		return day+"."+month+"."+year;
	}
  
  public String getMD5(String data){
		aa md = new aa();
		md.a(data);
		return md.a_4();
	}  
  
  // builds an id from the current minutes and seconds, each character mapped to 9 minus its char code
  public String generateID(){
		String temp = null;
		String seconds= "";
		this.calendar=Calendar.getInstance();
		seconds= String.valueOf(this.calendar.get(Calendar.MINUTE));
		seconds+= String.valueOf(this.calendar.get(Calendar.SECOND));
		for(int i=0;i<seconds.length();i++){  			
			byte integer = (byte)seconds.charAt(i);
			int result = 0;
			result = 9 - integer;
			if(temp==null){
    			temp=String.valueOf(result);
    		}else{
    			temp+=String.valueOf(result);
    		}
  		}
		return temp;
	}
	
	// posts the collected params to the gateway; when wait is set the response is parsed as XML
	private boolean sendRequest(String page, boolean wait){
		HttpConnection connection = null;
		OutputStream outStream = null;		
		this.requestSucceeded=false;
		try {
			connection = (HttpConnection)Connector.open("http://gate.terminal.example/jp2/"+page);
		  	connection.setRequestMethod(HttpConnection.POST);
		  	String pravus="";		
			byte[]     totalBuf=null;
			int        totalLen;
			pravus=this.getEncodedParams();
			totalBuf = pravus.getBytes();
		  	totalLen=totalBuf.length;  		  	
		    connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		    connection.setRequestProperty("Accept-Charset","UTF-8;q=0.7,*;q=0.7");
		    connection.setRequestProperty("Connection","close");
		  	TerminalStore.instance.trafficOut+=totalBuf.length;
		  	outStream = connection.openOutputStream();			
			for (int i = 0; i < totalLen; i++) {
			    outStream.write(totalBuf[i]);
			}
			if(connection.getResponseCode()== 200){
				if(wait){
					this.xmlParser = new x();
				}
				this.responseReader = new InputStreamReader(connection.openInputStream(),"UTF-8");
				StringBuffer sb = new StringBuffer();
	            int ch;
	            while((ch = this.responseReader.read()) != -1){
					sb.append((char)ch);
				}
	            this.result = sb.toString();
	            System.out.println("Ответ:"+this.result);
	            System.out.println("Размер пакета:"+sb.length());	            
	            if(connection.getLength()==-1){
	          	  TerminalStore.instance.trafficIn+=sb.length();
	            } else { TerminalStore.instance.trafficIn+=connection.getLength(); }
	            if(wait){
	                this.xmlParser.a(new ByteArrayInputStream(this.result.getBytes()), "UTF-8");
	                this.parseResponse();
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
	  	} catch(bm pEx){
	  		requestSucceeded=false;
	  		result="Ошибка при обработке ответа.";
	  	} finally {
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
			while (this.xmlParser.b_3() != 1) {
				if (this.xmlParser.a_7() == 2 && "r".equals(this.xmlParser.b_2())) {             
					result = this.xmlParser.a("", "m");
					TerminalStore.instance.mailCount=(this.xmlParser.a("","mc")==null)?TerminalStore.instance.mailCount:this.xmlParser.a("","mc");
					this.requestSucceeded=("0".equals(this.xmlParser.a("", "s")))?true:false;
					if(this.xmlParser.a("","tc")!=null)
		  		  	     TerminalStore.instance.paymentCount=Integer.parseInt(this.xmlParser.a("","tc"));
		  		  	if(this.xmlParser.a("","ts1")!=null)
		  		  		 TerminalStore.instance.setTotal(this.xmlParser.a("","ts1"),1);	
		  		  	if(this.xmlParser.a("","ts2")!=null)
		  		  		 TerminalStore.instance.setTotal(this.xmlParser.a("","ts2"),2);
		  		  	if(this.xmlParser.a("","ts3")!=null)
		  		  		 TerminalStore.instance.setTotal(this.xmlParser.a("","ts3"),3);	
		  		  	if(this.xmlParser.a("","ts4")!=null)
		  		  		 TerminalStore.instance.setTotal(this.xmlParser.a("","ts4"),4);	
		  		}
		  		if (this.xmlParser.a_7() == 2 && "cp".equals(this.xmlParser.b_2())) {             
		  		  TerminalStore.instance.currentPayment.totalSum=this.xmlParser.a("","pi");	
		  		}
		  		if (this.xmlParser.a_7() == 2 && "p".equals(this.xmlParser.b_2())) {             
		  		  this.params.put(this.xmlParser.a("","pi"),this.xmlParser.a("","s")+this.xmlParser.a("","m"));
		  		}
	            if (this.xmlParser.a_7() == 2 && "g".equals(this.xmlParser.b_2())){
	               TerminalStore.instance.addGroup(this.xmlParser.a("","n"),this.xmlParser.a("","id"));
	            }	  			
	            if (this.xmlParser.a_7() == 2 && "m".equals(this.xmlParser.b_2())){
	               TerminalStore.instance.currentMail=new ResultRecord();
	               TerminalStore.instance.currentMail.name=this.xmlParser.a("","s");
	               TerminalStore.instance.currentMail.code=this.xmlParser.a("","m");
	               TerminalStore.instance.currentMail.resultId=0;
	               TerminalStore.instance.currentMail.success=("1".equals(this.xmlParser.a("","i")))?true:false;
	               TerminalStore.instance.saveMail();
	            }
	            if (this.xmlParser.a_7() == 2 && "o".equals(this.xmlParser.b_2())){
	               TerminalStore.instance.selectedId=new Provider();
	               TerminalStore.instance.selectedId.code=Integer.parseInt(this.xmlParser.a("","id"));
	               TerminalStore.instance.selectedId.name=this.xmlParser.a("","n");
	               TerminalStore.instance.selectedId.providerId=Integer.parseInt(this.xmlParser.a("","gid"));
	               TerminalStore.instance.selectedId.numericOnly=("1".equals(this.xmlParser.a("","in")))?true:false;
	               TerminalStore.instance.selectedId.description=this.xmlParser.a("","pmi");
	               TerminalStore.instance.selectedId.note=this.xmlParser.a("","pma");
	               TerminalStore.instance.selectedId.minLength=Integer.parseInt(this.xmlParser.a("","mil"));
	               TerminalStore.instance.selectedId.maxLength=Integer.parseInt(this.xmlParser.a("","mal"));
	               TerminalStore.instance.selectedId.balanceEnabled=("1".equals(this.xmlParser.a("","ibc")))?true:false;
	               TerminalStore.instance.selectedId.timeout=Integer.parseInt(this.xmlParser.a("","cid"));
	               TerminalStore.instance.selectedId.subtitle=this.xmlParser.a("","p");
	               TerminalStore.instance.selectedId.calcEnabled=("1".equals(this.xmlParser.a("","fg")))?true:false;
	               TerminalStore.instance.selectedId.commission=this.xmlParser.a("","com");
	               TerminalStore.instance.selectedId.rank=Integer.parseInt(this.xmlParser.a("","s"));
	               TerminalStore.instance.selectedId.inputLabel=this.xmlParser.a("","i");
	               TerminalStore.instance.selectedId.mask=this.xmlParser.a("","ms");
	               TerminalStore.instance.selectedId.cancelMode=Integer.parseInt(this.xmlParser.a("","c"));
	               TerminalStore.instance.selectedId.nativeFlow=("1".equals(this.xmlParser.a("","isn")))?true:false;
	    		   TerminalStore.instance.saveOperator();
	            }
	            if (this.xmlParser.a_7() == 2 && "c".equals(this.xmlParser.b_2())){
	        	   if(this.compareDate(TerminalStore.instance.lastSyncTime)) {
					  TerminalStore.instance.deleteStore("DBcurrency");
				   }
	        	   TerminalStore.instance.currentMail=new ResultRecord();
	               TerminalStore.instance.currentMail.resultId=Integer.parseInt(this.xmlParser.a("","id"));
	               TerminalStore.instance.currentMail.name=this.xmlParser.a("","n");
	               TerminalStore.instance.currentMail.code=this.xmlParser.a("","cc");
	               TerminalStore.instance.currentMail.rateText=this.xmlParser.a("","v");
	    		   TerminalStore.instance.saveCurrency();
	            }
	            if (this.xmlParser.a_7() == 2 && "a".equals(this.xmlParser.b_2())){
  					TerminalStore.instance.aboutHtml=this.xmlParser.a("","c");
  		        } 	
	            if (this.xmlParser.a_7() == 2 && "u".equals(this.xmlParser.b_2())){
	    		   TerminalStore.instance.notice=this.xmlParser.a("","url");
  		        }
	            if (this.xmlParser.a_7() == 3 && "c".equals(this.xmlParser.b_2())){
	            	TerminalStore.instance.lastSyncTime= Calendar.getInstance().getTime().getTime();			
  		        }  
	            if (this.xmlParser.a_7() == 2 && "rr".equals(this.xmlParser.b_2())){
					TerminalStore.instance.currentPayment=new PaymentData();   	                 				
	               	if(this.xmlParser.a("","r1")!=null)
	               		TerminalStore.instance.currentPayment.phoneNumber=this.xmlParser.a("","r1"); 
	  		       	if(this.xmlParser.a("","r2")!=null)
	  		       		TerminalStore.instance.currentPayment.paySum=this.xmlParser.a("","r2");
	  		       	if(this.xmlParser.a("","r3")!=null)
	  		       		TerminalStore.instance.currentPayment.providerSum=this.xmlParser.a("","r3");
	  		       	if(this.xmlParser.a("","r4")!=null)
	  		       		TerminalStore.instance.currentPayment.usdSum=this.xmlParser.a("","r4");   		       	
  		        	if(this.xmlParser.a("","r5")!=null)
  		               TerminalStore.instance.currentPayment.totalSum=this.xmlParser.a("","r5");
  		       		if(this.xmlParser.a("","r8")!=null)
  		       			TerminalStore.instance.currentPayment.createdDate=this.xmlParser.a("","r8");
  		       		if(this.xmlParser.a("","r6")!=null)
  		       			TerminalStore.instance.currentPayment.errorText=this.xmlParser.a("","r6");
  		       		if(this.xmlParser.a("","r7")!=null)
  		       			TerminalStore.instance.currentPayment.commissionFlag=Integer.parseInt(this.xmlParser.a("","r7"));   		       	
  		        	if(this.xmlParser.a("","st")!=null)
  	 		        	TerminalStore.instance.currentPayment.status=Integer.parseInt(this.xmlParser.a("","st"));	
  	 		        TerminalStore.instance.saveResult();
  		        }  		        
			}
			this.xmlParser = null;
			return true;
		} catch(bm pEx){ return false; } 
  	  	catch (IOException ioEx) {return false;} 
		catch(NumberFormatException fEx) {return false;}
	}
	
	
	public void ProcessURLN(final String page, final String waitPage, final int waitMessage, final boolean result){
		params.put("termid",String.valueOf(TerminalStore.instance.terminalId));
		params.put("login",TerminalStore.instance.login);
		params.put("pwd",TerminalStore.instance.password);
		this.pop=a.a("iprogress.xml",(ah)null);	        
		new ResponseThread(this,page,result,waitMessage,waitPage).start();	
	}
	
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
                         append(value);
            }
        }
        this.params.clear();
        return sbResult.toString();
    }
	
	public String updateDate(){ 
		this.calendar=Calendar.getInstance();
		Date date = new Date();		
		date.setTime(TerminalStore.instance.lastSyncTime);

	    this.calendar.setTime(date);
  	    int day=this.calendar.get(Calendar.DAY_OF_MONTH);
	    int month=this.calendar.get(Calendar.MONTH)+1;
	    int year=this.calendar.get(Calendar.YEAR);


        return ba.a("{0}.{1}.{2}",
        		new String[] {o.a(day, 2), o.a(month, 2), o.a(year, 4)});		
	}
	
	public String getDate(){
		this.calendar=Calendar.getInstance();
  	    int day=this.calendar.get(Calendar.DAY_OF_MONTH);
	    int month=this.calendar.get(Calendar.MONTH)+1;
	    int year=this.calendar.get(Calendar.YEAR);
	    int hour=this.calendar.get(Calendar.HOUR);
	    int minute=this.calendar.get(Calendar.MINUTE);
	    int second=this.calendar.get(Calendar.SECOND);
		return ba.a("{0}.{1}.{2} {3}:{4}:{5}",
        new String[] {o.a(day, 2), o.a(month, 2), o.a(year, 4),o.a(hour, 2),o.a(minute, 2),o.a(second, 2)});
	}
	
	public void onAdded() {		
		this.calendar=Calendar.getInstance();
		if(TerminalStore.instance.loadSettings()){
			TerminalStore.instance.loadOperatorList();
			TerminalStore.instance.reloadMail();
			if("-1".equals(TerminalStore.instance.pin)){
				this.currentScreen=a.a_8((TerminalStore.instance.dataVersion==1) ?
						       "main.xml":"main2.xml",TerminalStore.instance);  
				
				this.setFontSize();
			    this.currentScreen.h_4();
			} else {
				this.currentScreen=a.a_8("pin.xml",null);
			    this.currentScreen.h_4();
			}
		} else {			
			this.currentScreen=a.a_8("login.xml",TerminalStore.instance); 
			this.currentScreen.b_13().b(false);
		    this.currentScreen.h_4();
		}
	};
	
	public void setFontSize(){		
		try {
			ByteArrayInputStream bis=null;
			a.b();
			if(TerminalStore.instance.fontSize==2){
				bis= new ByteArrayInputStream("text{font-size:medium}".getBytes());
			} else if(TerminalStore.instance.fontSize==3){
				bis= new ByteArrayInputStream("text{font-size:large}".getBytes());
			} else {
				bis= new ByteArrayInputStream("text{font-size:small}".getBytes());
			}
			a.a_11("style.css");
			a.a(bis);
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
			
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

	private static void showOperatorScreen() {
		cg screen;
		screen=a.a_8("operator.xml",TerminalStore.instance);
		screen.h_4();
	}

	private void showMainScreen() {
		this.currentScreen.i_3();
		this.currentScreen.e_2();
		this.currentScreen=a.a_8((TerminalStore.instance.dataVersion==1) ?"main.xml":"main2.xml",TerminalStore.instance);
		this.currentScreen.h_4();  			
	}
	
	public void onRemoved() {
	      a.a_6();
	}
	
	public void initDesktopStyles() {
        a.a_11("style.css");

	}
	
	public void initDesktopContent(bd contentPane) {
	        a.a().a_3(this);

	}		
  
}
