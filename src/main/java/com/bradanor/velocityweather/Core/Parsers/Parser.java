package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.APIModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the parsers: turns one "data" item into a model, and an array of items into a list,
 * leaving out the items that parse to null.
 *
 * @param <M> the model of one item
 * @param <L> the list that the subclass delivers
 */
public abstract class Parser<M extends APIModel, L extends APIList> implements IParser
{
    private static final ThreadLocal<SimpleDateFormat> baronDateFormat = new ThreadLocal<SimpleDateFormat>()
    {
        @Override
        protected SimpleDateFormat initialValue()
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf;
        }
    };

    public Parser()
    {
    }

    protected abstract M parseDataItem(JSONObject item);

    @Override
    public APIModel parse(JSONObject data)
    {
        return parseDataItem(data);
    }

    @Override
    public APIList parse(JSONArray array)
    {
        APIList<M> list = new APIList<>();
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject item = array.optJSONObject(i);
            M model = item == null ? null : parseDataItem(item);
            if (model != null)
            {
                list.add(model);
            }
        }
        return list;
    }

    /**
     * Parses the API's GMT date form "yyyy-MM-dd'T'HH:mm:ss'Z'".
     */
    protected Date getBaronDateParse(String date) throws ParseException
    {
        if (date == null)
        {
            throw new ParseException("no date", 0);
        }
        return baronDateFormat.get().parse(date);
    }
}
