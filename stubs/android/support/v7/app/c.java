/*
 * Stand-in for the ProGuard-renamed support-library class android.support.v7.app.c, which is
 * AlertDialog, with its Builder c.a. It hands on to the real android.support.v7.app.AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c
{
	/**
	 * The builder. Its field a holds what the callers set directly.
	 */
	public static class a
	{
		/**
		 * The dialog's parameters: a the Context, f the title, k the negative button's text and
		 * l its listener.
		 */
		public static class Params
		{
			public Context a;
			public CharSequence f;
			public CharSequence k;
			public DialogInterface.OnClickListener l;
		}

		public final Params a = new Params();
		private CharSequence message;
		private View view;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnCancelListener cancelListener;

		public a(Context context)
		{
			a.a = context;
		}

		/** The message. */
		public a b(CharSequence message)
		{
			this.message = message;
			return this;
		}

		/** The positive (OK) button. */
		public a a(DialogInterface.OnClickListener listener)
		{
			positiveListener = listener;
			return this;
		}

		/** The view. */
		public a a(View view)
		{
			this.view = view;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener)
		{
			cancelListener = listener;
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog a()
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
				.setTitle(a.f)
				.setMessage(message)
				.setView(view)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setOnCancelListener(cancelListener);
			if (a.k != null)
				builder.setNegativeButton(a.k, a.l);
			return builder.create();
		}
	}
}
