/*
 * Shows one modal dialog at a time through a single shared AlertDialog field, because every show
 * method first calls closeAlert. Each method builds the dialog, attaches its buttons and
 * callbacks, and shows it. It then resizes the message, title and button text from the app's
 * dimension resources and finally installs a dismiss listener that clears the field. The variants
 * differ in icon source (success/fail drawable, bitmap or app logo), in whether back press can
 * close the dialog, and in which buttons run a Callable.
 */
package com.gardafen.chat2co;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.Callable;

public class AlertDialogManager {

	/**
	 * Null whenever no dialog is showing; closeAlert and the dismiss listener of the dialog it holds
	 * both reset it so a dismissed dialog is never dismissed twice.
	 */
	private AlertDialog alertDialog = null;

	/**
	 * Plain info alert with one OK button. Status true shows the success icon, false the fail icon
	 * and null no icon. The empty click handler is enough, because an AlertDialog button dismisses
	 * the dialog after its listener returns.
	 */
	public void showAlertDialog(Context context, String title, String message,
			Boolean status) {
		// Dismisses any dialog still on screen, so at most one is visible and the field never
		// loses track of a shown dialog.
		closeAlert();
		alertDialog = new AlertDialog.Builder(context).create();

		alertDialog.setTitle(title);

		alertDialog.setMessage(message);
		if (status != null) {
			alertDialog.setIcon((status) ? R.drawable.success : R.drawable.fail);
		}

		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		// The dialog builds its views inside show(), so every findViewById below must come after
		// it; called earlier, they would return null and no text would be resized.
		alertDialog.show();
		
		android.widget.TextView  textView = (android.widget.TextView ) alertDialog.findViewById(android.R.id.message);
		if(textView != null) {
			// getDimension already returns pixels, so the size is applied with the PX unit. At a
			// scaled density of 2, a 16sp dimension resolves to 32px and is applied as is; with
			// the default SP unit it would be scaled again to 64.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_normal));
		}
		
        // Looks up the platform title view by its resource name and falls back to
        // android.R.id.title when that finds no view. If neither exists, the title keeps its
        // default size.
        int textViewId = context.getResources().getIdentifier("alertTitle", "id", "android");
        TextView titleText = (TextView)alertDialog.findViewById(textViewId);
        if (titleText == null) {
              titleText = (TextView)alertDialog.findViewById(android.R.id.title);
        }
        if(titleText != null) {
        	titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_large));
        }
		
		// button3 is the view of BUTTON_NEUTRAL, the only button this dialog has.
		Button btn3 = (Button) alertDialog.findViewById(android.R.id.button3);
		if (btn3 != null) {
			btn3.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_normal));
		}
		
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// This also runs, posted, after closeAlert dismissed this dialog for a newer one,
				// so the field is cleared only while it still holds this dialog.
				if (alertDialog == dialog) {
					alertDialog = null;
				}

			}
		});
	}

	/**
	 * Same as showAlertDialog, but the icon is the given bitmap wrapped with the context's
	 * resources. A null bitmap leaves the dialog without an icon.
	 */
	public void showAlertDialogWithBitmap(Context context, String title,
			String message, Bitmap bm) {
		closeAlert();
		alertDialog = new AlertDialog.Builder(context).create();

		alertDialog.setTitle(title);

		alertDialog.setMessage(message);
		if (bm != null) {
			Drawable d = new BitmapDrawable(context.getResources(), bm);
			alertDialog.setIcon(d);
		}

		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.show();
		
		android.widget.TextView  textView = (android.widget.TextView ) alertDialog.findViewById(android.R.id.message);
		if(textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_normal));
		}
		
        int textViewId = context.getResources().getIdentifier("alertTitle", "id", "android");
        TextView titleText = (TextView)alertDialog.findViewById(textViewId);
        if (titleText == null) {
              titleText = (TextView)alertDialog.findViewById(android.R.id.title);
        }
        if(titleText != null) {
        	titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_large));
        }
		
		Button btn3 = (Button) alertDialog.findViewById(android.R.id.button3);
		if (btn3 != null) {
			btn3.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_normal));
		}

		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (alertDialog == dialog) {
					alertDialog = null;
				}

			}
		});
	}

	/**
	 * Alert whose OK button runs dialog_func. Back press and outside touches are disabled, so OK
	 * is the only way the user can close it and the callback runs on every user close. A call to
	 * closeAlert, or a newer dialog, still dismisses it without running the callback.
	 */
	public void showAlertDialogWithCallback(Context context, String title,
			String message, Boolean status, final Callable<Void> dialog_func) {
		closeAlert();
		alertDialog = new AlertDialog.Builder(context).create();

		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setTitle(title);

		alertDialog.setMessage(message);
		if (status != null) {
			alertDialog.setIcon((status) ? R.drawable.success : R.drawable.fail);
		}

		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// An exception from the callback is only printed; the dialog is dismissed
						// either way.
						try {
							dialog_func.call();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		alertDialog.show();
		
		android.widget.TextView  textView = (android.widget.TextView ) alertDialog.findViewById(android.R.id.message);
		if(textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_normal));
		}
		
        int textViewId = context.getResources().getIdentifier("alertTitle", "id", "android");
        TextView titleText = (TextView)alertDialog.findViewById(textViewId);
        if (titleText == null) {
              titleText = (TextView)alertDialog.findViewById(android.R.id.title);
        }
        if(titleText != null) {
        	titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_large));
        }

		Button btn3 = (Button) alertDialog.findViewById(android.R.id.button3);
		if (btn3 != null) {
			btn3.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_normal));
		}

		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (alertDialog == dialog) {
					alertDialog = null;
				}

			}
		});
	}

	/**
	 * Combines the bitmap icon of showAlertDialogWithBitmap with the non-cancelable,
	 * callback-running OK button of showAlertDialogWithCallback. A null bitmap again means no
	 * icon.
	 */
	public void showAlertDialogWithCallbackAndBitmap(Context context,
			String title, String message, Bitmap bm,
			final Callable<Void> dialog_func) {
		closeAlert();
		alertDialog = new AlertDialog.Builder(context).create();

		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setTitle(title);

		alertDialog.setMessage(message);
		if (bm != null) {
			Drawable d = new BitmapDrawable(context.getResources(), bm);
			alertDialog.setIcon(d);
		}

		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							dialog_func.call();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		alertDialog.show();
		
		android.widget.TextView  textView = (android.widget.TextView ) alertDialog.findViewById(android.R.id.message);
		if(textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_normal));
		}
		
        int textViewId = context.getResources().getIdentifier("alertTitle", "id", "android");
        TextView titleText = (TextView)alertDialog.findViewById(textViewId);
        if (titleText == null) {
              titleText = (TextView)alertDialog.findViewById(android.R.id.title);
        }
        if(titleText != null) {
        	titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_large));
        }

		Button btn3 = (Button) alertDialog.findViewById(android.R.id.button3);
		if (btn3 != null) {
			btn3.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_normal));
		}

		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (alertDialog == dialog) {
					alertDialog = null;
				}

			}
		});
	}

	/**
	 * Yes/No dialog with the app logo as its icon; only Yes runs dialog_func. Cancelability is
	 * left at the AlertDialog default, so back press closes it like No and runs nothing.
	 */
	public void showConfirmDialog(Context context, String title,
			String message, final Callable<Void> dialog_func) {
		closeAlert();
		alertDialog = new AlertDialog.Builder(context).create();

		alertDialog.setTitle(title);

		alertDialog.setMessage(message);
		alertDialog.setIcon(R.drawable.logo_small);

		// Both button labels come from string resources, so they follow the locale that
		// Chat2Application applies at startup.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context
				.getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							dialog_func.call();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context
				.getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.show();
		
		android.widget.TextView  textView = (android.widget.TextView ) alertDialog.findViewById(android.R.id.message);
		if(textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_normal));
		}
		
        int textViewId = context.getResources().getIdentifier("alertTitle", "id", "android");
        TextView titleText = (TextView)alertDialog.findViewById(textViewId);
        if (titleText == null) {
              titleText = (TextView)alertDialog.findViewById(android.R.id.title);
        }
        if(titleText != null) {
        	titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_large));
        }
		
		// button1 and button2 are the views of BUTTON_POSITIVE and BUTTON_NEGATIVE.
		Button btn1 = (Button) alertDialog.findViewById(android.R.id.button1);
		if (btn1 != null) {
			btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_normal));
		}
		
		Button btn2 = (Button) alertDialog.findViewById(android.R.id.button2);
		if (btn2 != null) {
			btn2.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_normal));
		}
		
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (alertDialog == dialog) {
					alertDialog = null;
				}

			}
		});
	}

	/**
	 * Two-choice dialog with caller-supplied labels: button1 is the positive button and runs
	 * dialog_func1, button2 is the negative one and runs dialog_func2. Back press or a touch
	 * outside cancels it, and then neither callback runs.
	 */
	public void showOptionsDialog(Context context, String title,
			String message, String button1, String button2,
			final Callable<Void> dialog_func1, final Callable<Void> dialog_func2) {
		closeAlert();
		alertDialog = new AlertDialog.Builder(context).create();

		alertDialog.setCancelable(true);
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setTitle(title);

		alertDialog.setMessage(message);
		alertDialog.setIcon(R.drawable.logo_small);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, button1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Each callable is final so that the anonymous listener can capture
							// it; the listener runs on a later click, after this method has
							// returned.
							dialog_func1.call();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, button2,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							dialog_func2.call();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		alertDialog.show();
		
		android.widget.TextView  textView = (android.widget.TextView ) alertDialog.findViewById(android.R.id.message);
		if(textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_normal));
		}
		
        int textViewId = context.getResources().getIdentifier("alertTitle", "id", "android");
        TextView titleText = (TextView)alertDialog.findViewById(textViewId);
        if (titleText == null) {
              titleText = (TextView)alertDialog.findViewById(android.R.id.title);
        }
        if(titleText != null) {
        	titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_large));
        }
		
		Button btn1 = (Button) alertDialog.findViewById(android.R.id.button1);
		if (btn1 != null) {
			btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_normal));
		}
		
		Button btn2 = (Button) alertDialog.findViewById(android.R.id.button2);
		if (btn2 != null) {
			btn2.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_content_normal));
		}

		// Installed last, after show(), as in every variant; the dismiss check on identity keeps a
		// late event from an older dialog from clearing this one.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (alertDialog == dialog) {
					alertDialog = null;
				}

			}
		});
	}

	/**
	 * Dismisses the current dialog, if there is one, and clears the field at once. A show method
	 * that calls this next can then assign its new dialog before the old dismiss listener runs.
	 */
	public void closeAlert() {
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}
}
