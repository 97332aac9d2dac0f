/*
 * Holds the result part of the push replies: an optional resultCode plus optional external and
 * internal error strings, each null when its element is missing. Callers can compare the static
 * strings against getResultCode or getError. Parcelable support lets the result be nested inside
 * other parcelable replies.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Element;

public class ResultCodeResponseElement implements Parcelable {

    /*
     * Known result and error codes of push responses
     */
    public static String CODE_OK = "OK";
    public static String CODE_ERROR = "ERROR";

    public static String ERROR_NO_SUCH_SUBSCRIPTION = "NO_SUCH_SUBSCRIPTION";
    public static String ERROR_H_890 = "H_890";


    @Element(required = false)
    String resultCode;

    @Element(required = false)
    String externalError;

    @Element(required = false)
    String internalError;

    public ResultCodeResponseElement() {
    }

    /**
     * Reads the three strings in the order writeToParcel writes them: resultCode, externalError,
     * then internalError.
     */
    public ResultCodeResponseElement(Parcel in) {
        resultCode = in.readString();
        externalError = in.readString();
        internalError = in.readString();

    }

    public String getResultCode() {
        return resultCode;
    }

    /**
     * Returns the externalError element, not the internal one.
     */
    public String getError() {
        return externalError;
    }

    public String getInternalError() {
        return internalError;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resultCode);
        dest.writeString(externalError);
        dest.writeString(internalError);
    }

    public static final Creator<ResultCodeResponseElement> CREATOR = new Creator<ResultCodeResponseElement>() {
        @Override
        public ResultCodeResponseElement createFromParcel(Parcel in) {
            return new ResultCodeResponseElement(in);
        }

        @Override
        public ResultCodeResponseElement[] newArray(int size) {
            return new ResultCodeResponseElement[size];
        }
    };

    /**
     * With code OK and no errors, the result is
     * "ResultCode:OK;ExternalError:null;InternalError:null;". Replies that contain this object
     * embed that text in their own toString output.
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("ResultCode:").append(resultCode).append(";");
        str.append("ExternalError:").append(externalError).append(";");
        str.append("InternalError:").append(internalError).append(";");
        return str.toString();
    }
}
