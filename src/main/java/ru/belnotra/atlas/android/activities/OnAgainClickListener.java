package ru.belnotra.atlas.android.activities;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Toast;

import ru.belnotra.atlas.android.R;

/**
 * Абстрактный класс для метода {@link android.view.View.OnClickListener
 * OnClickListener} с двойным нажатием (двойной клик).
 */
public abstract class OnAgainClickListener implements View.OnClickListener {

	/**
	 * Событие нажатие.
	 */
	boolean mOneClick;

	/**
	 * Таймер окна ожидания второго нажатия.
	 */
	private CountDownTimer mTimer;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// onAgainClick fires only for a second click within about one second of the first.
		if (twoClick(view.getContext()))
			onAgainClick(view);
	}

	/**
	 * Метод обрабатывает нажатие на View.
	 * 
	 * @param view
	 *            The view that was clicked.
	 */
	public abstract void onAgainClick(View view);

	/**
	 * Проверяет нажималась ли кнопка два раза.
	 * 
	 * @param context
	 *            {@link android.content.Context Context} приложения.
	 * @return true - нажатие произошло два раза, false - нажато только один раз.
	 */
	boolean twoClick(Context context) {
		boolean doubleClick = true;

		// The first click shows a hint and opens a one-second window. The timer closes the window
		// if no second click comes.
		if (!mOneClick) {
			Toast.makeText(context, R.string.dialog_click_again, Toast.LENGTH_SHORT).show();
			mOneClick = true;
			mTimer = new CountDownTimer(1000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					mOneClick = false;
				}
			}.start();
			doubleClick = false;
		} else {
			mOneClick = false;
			if (mTimer != null)
				mTimer.cancel();
		}

		return doubleClick;
	}
}
