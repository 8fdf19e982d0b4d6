/*
 * Validates the text held by Android views (email, password pair, phone number, non-empty value)
 * and reports the first problem to the user. Each check walks an ordered chain of conditions in
 * which the first failing one picks the message. When a message was picked, it shows that message
 * through an Alert on the view's Context and usually moves focus to the offending view. Emptiness,
 * the email and phone patterns and the byte length all come from FormatUtil. Every method returns
 * true only when the whole chain passed.
 */
package com.calledor.kscpt.util;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ValidateUtil {
	
    /**
     * Minimum password length, compared with the value from FormatUtil.getByteLength in EUC-KR
     * rather than with String.length(), unless that call returns a negative value.
     */
    final public static int    LENGTH_PWD = 4;
    final public static int    LENGTH_PHONE = 10;
    final public static int    LENGTH_ID = 1;
    
    final public static String MSG_ID_1 = "아이디를 입력해주세요.";
    /**
     * Format template: its %d is meant to be filled with a length through String.format, as the
     * password checks do with MSG_PWD_2.
     */
    final public static String MSG_ID_2 = "아이디를 %d자이상 입력해주세요.";
    final public static String MSG_ID_3 = "아이디를 정확히 입력해주세요.";

    final public static String MSG_PWD_1 = "비밀번호를 입력해주세요.";
    /**
     * Filled with LENGTH_PWD by String.format in both password checks, so the shown text asks for
     * 4.
     */
    final public static String MSG_PWD_2 = "비밀번호를 %d자리 이상 입력해주세요.";
    final public static String MSG_PWD_3 = "비밀번호가 일치하지 않습니다.";
    
    final public static String MSG_PHONE_1 = "휴대전화번호를 입력해주세요.";
    final public static String MSG_PHONE_2 = "휴대전화번호를 정확히 입력해주세요.";
    
    final public static String MSG_EMIL_1 = "이메일을 입력해주세요.";
    final public static String MSG_EMIL_2 = "이메일을 정확히 입력해주세요.";    
    
    /**
    * 이메일 검증.
    * @param edtEmail 이메일이 입력된 EditText
    * @return 검증 결과
    */
    public static boolean checkEmail(EditText edtEmail) {
		// msg stays "" only on the success path, so an alert is shown only when one of the
		// branches set a message.
		boolean result = false;
		String msg = "";
		
		String email = edtEmail.getText().toString();
		
		// Emptiness is tested before the pattern, so a blank field gets MSG_EMIL_1 and never the
		// "enter correctly" message.
		if (FormatUtil.isNullorEmpty(email)) {
			msg = MSG_EMIL_1;
		}
		else if (!FormatUtil.isEmailPattern(email)) {
			msg = MSG_EMIL_2;
		}
		else {
			result = true;
		}
        
		if (!result) {
			Alert alert = new Alert();
			alert.showAlert(edtEmail.getContext(), msg);
			
			edtEmail.requestFocus();
		}
		
        return result;
    }
    
    /**
    * 패스워드 검증.
    * @param edtPwd 패스워드가 입력된 EditText
    * @param edtPwdCheck 확인을 위해 다시 입력된 패스워드가 입력된 EditText
    * @return 검증 결과
    */
    public static boolean checkPassword(EditText edtPwd, EditText edtPwdCheck) {
		boolean result = false;
		String msg = "";
		
		String pass1 = edtPwd.getText().toString();
		String pass2 = edtPwdCheck.getText().toString();
		
		// A negative byte length is taken as "could not measure", and the next two checks fall
		// back to the plain character count.
		int length1 = FormatUtil.getByteLength(pass1, "EUC-KR");
		int length2 = FormatUtil.getByteLength(pass2, "EUC-KR");
		
		if( length1 < 0 ) {
			length1 = pass1.length();
		}
		
		if( length2 < 0 ) {
			length2 = pass2.length();
		}
		
		// Order is emptiness of each field, then length of each, then equality, so the user sees
		// one problem at a time and focus lands on the field that failed.
		if (FormatUtil.isNullorEmpty(pass1)) {
			msg = MSG_PWD_1;
			edtPwd.requestFocus();
		}
		else if (FormatUtil.isNullorEmpty(pass2)) {
			msg = MSG_PWD_1;
			edtPwdCheck.requestFocus();
		}
		else if (length1 < LENGTH_PWD) {
			msg = String.format(MSG_PWD_2, LENGTH_PWD);
			edtPwd.requestFocus();
		}
		else if (length2 < LENGTH_PWD) {
			msg = String.format(MSG_PWD_2, LENGTH_PWD);
			edtPwdCheck.requestFocus();
		}
		else if (!pass1.equals(pass2)) {
			// A mismatch does not move focus, because neither field alone is wrong.
			msg = MSG_PWD_3;
		}
		else {
			result = true;
		}
        
		if (!result) {
			Alert alert = new Alert();
			// The alert always uses the first field's Context, even when the second field failed.
			alert.showAlert(edtPwd.getContext(), msg);
		}
		
        return result;
    }    
    
    /**
     * Same chain as checkPassword, except that two blank fields count as valid; one blank field
     * still fails.
     */
    public static boolean checkPasswordIsNotNull(EditText edtPwd, EditText edtPwdCheck) {
		boolean result = false;
		String msg = "";
		
		String pass1 = edtPwd.getText().toString();
		String pass2 = edtPwdCheck.getText().toString();
		
		int length1 = FormatUtil.getByteLength(pass1, "EUC-KR");
		int length2 = FormatUtil.getByteLength(pass2, "EUC-KR");
		
		if( length1 < 0 ) {
			length1 = pass1.length();
		}
		
		if( length2 < 0 ) {
			length2 = pass2.length();
		}
		
		// Tested first, so that both-blank passes before the single-field emptiness checks can
		// reject it.
		if (FormatUtil.isNullorEmpty(pass1) && FormatUtil.isNullorEmpty(pass2)) {
			result = true;
		}
		else if (FormatUtil.isNullorEmpty(pass1)) {
			msg = MSG_PWD_1;
			edtPwd.requestFocus();
		}
		else if (FormatUtil.isNullorEmpty(pass2)) {
			msg = MSG_PWD_1;
			edtPwdCheck.requestFocus();
		}
		else if (length1 < LENGTH_PWD) {
			msg = String.format(MSG_PWD_2, LENGTH_PWD);
			edtPwd.requestFocus();
		}
		else if (length2 < LENGTH_PWD) {
			msg = String.format(MSG_PWD_2, LENGTH_PWD);
			edtPwdCheck.requestFocus();
		}
		else if (!pass1.equals(pass2)) {
			msg = MSG_PWD_3;
		}
		else {
			result = true;
		}
        
		if (!result) {
			Alert alert = new Alert();
			alert.showAlert(edtPwd.getContext(), msg);
		}
		
        return result;
    }
    
    /**
    * 휴대전화번호 검증(공백비교용).
    * @param txtPhone 휴대전화번호가 입력된 TextView
    * @return 검증 결과
    */
    public static boolean checkPhone(TextView txtPhone) {
		// Only checks for emptiness. Because EditText extends TextView, Java picks this overload
		// only when the argument's compile-time type is TextView; an EditText-typed argument goes
		// to the pattern version below.
		boolean result = false;
		String msg = "";
		
		String phone = txtPhone.getText().toString();
		
		if (FormatUtil.isNullorEmpty(phone)) {
			msg = MSG_PHONE_1;
		}
		else {
			result = true;
		}
        
		if (!result) {
			Alert alert = new Alert();
			alert.showAlert(txtPhone.getContext(), msg);
			
			txtPhone.requestFocus();
		}
		
        return result;
    }
    
    /**
    * 휴대전화번호 검증(패턴비교용).
    * @param edtPhone 휴대전화번호가 입력된 EditText
    * @return 검증 결과
    */
    public static boolean checkPhone(EditText edtPhone) {
		// Adds FormatUtil.isPhoneNumber after the emptiness check, so non-empty but malformed
		// input gets MSG_PHONE_2.
		boolean result = false;
		String msg = "";
		
		String phone = edtPhone.getText().toString();
		
		if (FormatUtil.isNullorEmpty(phone)) {
			msg = MSG_PHONE_1;
		}
		else if (!FormatUtil.isPhoneNumber(phone)) {
			msg = MSG_PHONE_2;
		}
		else {
			result = true;
		}
        
		if (!result) {
			Alert alert = new Alert();
			alert.showAlert(edtPhone.getContext(), msg);
			
			edtPhone.requestFocus();
		}
		
        return result;
    }
    
    /**
    * NULL 혹은 Empty 검증.
    * @param txt 검증할 내용이 들어갈 TextView
    * @param validationMsg 검증 실패시 출력 메세지
    * @return 검증 결과
    */
    public static boolean checkNull(TextView txt, String validationMsg) {
    	// The three checkNull overloads behave the same way. The compile-time type of the view
    	// (TextView, Button or EditText) picks which one runs, and the caller supplies the failure
    	// message.
    	boolean validationState = false;
    	
    	if (!FormatUtil.isNullorEmpty(txt.getText().toString())) {
    		validationState = true;
    	}
    	
    	if (!validationState) {
    		Alert alert = new Alert();
    		alert.showAlert(txt.getContext(), validationMsg);
    		
			txt.requestFocus();
    	}
    	
    	return validationState;
    }
    
    /**
    * NULL 혹은 Empty 검증.
    * @param btn 검증할 내용이 들어갈 Button
    * @param validationMsg 검증 실패시 출력 메세지
    * @return 검증 결과
    */
    public static boolean checkNull(Button btn, String validationMsg) {
    	boolean validationState = false;
    	
    	if (!FormatUtil.isNullorEmpty(btn.getText().toString())) {
    		validationState = true;
    	}
    	
    	if (!validationState) {
    		Alert alert = new Alert();
    		alert.showAlert(btn.getContext(), validationMsg);
    		
			btn.requestFocus();
    	}
    	
    	return validationState;
    }
    
    /**
    * NULL 혹은 Empty 검증.
    * @param edt 검증할 내용이 들어갈 EditText
    * @param validationMsg 검증 실패 시 출력 메세지
    * @return 검증 결과
    */
    public static boolean checkNull(EditText edt, String validationMsg) {
    	boolean validationState = false;
    	
    	if (!FormatUtil.isNullorEmpty(edt.getText().toString())) {
    		validationState = true;
    	}
    	
    	if (!validationState) {
    		Alert alert = new Alert();
    		alert.showAlert(edt.getContext(), validationMsg);
    		
			edt.requestFocus();
    	}
    	
    	return validationState;
    }
}
