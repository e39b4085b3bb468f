/*
 * Gives the shared channel screen the search layout and menu, and supplies the date dialog.
 */
package com.belrebex.catcheye;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.jalroria.security.R;

/**
 * Base of the playback search screen.
 */
public abstract class SearchActivity extends ChannelActivity
{
    /**
     * Asks for a date, given with the month as 1..12.
     */
    public static class CalendarFragment extends DialogFragment
    {
        private DatePickerDialog.OnDateSetListener _listener;
        private int _year;
        private int _month;
        private int _day;

        /**
         * Must be called before the dialog is created, because onCreateDialog reads these fields.
         */
        public void setListener( DatePickerDialog.OnDateSetListener listener, int year, int month, int day )
        {
            _listener = listener;
            _year = year;
            _month = month;
            _day = day;
        }

        @Override
        public Dialog onCreateDialog( Bundle savedInstanceState )
        {
            // DatePickerDialog counts months from 0, so month 2 (February) is passed as 1.
            return new DatePickerDialog( getActivity(), _listener, _year, _month - 1, _day );
        }
    }

    public SearchActivity()
    {
        super( R.layout.search, R.menu.search );
    }
}
