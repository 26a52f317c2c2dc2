/*
 * A centred progress dialog inflated from a layout. Its only text is a message view that
 * PaymentManager updates through setMessage as the purchase state changes. The window is sized in
 * density-independent units converted to pixels.
 */
package com.sdk.platform;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class PaymentProgressDialog extends Dialog{
	
	private TextView _messageView;
	private static int default_width = 160;
	private static int default_height = 120;
	
	public PaymentProgressDialog (Context context){
		super(context, R.style.theme_payment_progress_dialog);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.payment_progress_dialog, null);
		
		super.setContentView(layout);  
		
		_messageView = layout.findViewById(R.id.message);
		
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		float density = getDensity(context);
		// Example: at a display density of 2.0, 160 becomes 320 pixels.
		params.width = (int) (default_width * density);
		params.height = (int) (default_width * density);
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
	}
	
	private float getDensity(Context context) {  
	     DisplayMetrics dm = context.getResources().getDisplayMetrics();  
	     return dm.density;  
	}  
	
	
	public void setMessage(String message){
		// Writes into the message view found at construction, so it works before or after show.
		_messageView.setText(message);	
	}

}
