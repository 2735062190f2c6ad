// Stand-in for card.io's CreditCard (card.io's classes do not run here): the card read, as the result extra "io.card.payment.scanResult".
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

public class CreditCard implements Parcelable {
    public String cardNumber;
    public int expiryMonth;
    public int expiryYear;
    public String cvv;
    /**
     * Unlike card.io's CreditCard, which also has a postalCode field, this stub keeps no postal
     * code, so it is neither stored nor written to a Parcel.
     */
    public String cardholderName;

    public CreditCard(String number, int month, int year, String cvv) {
        this.cardNumber = number;
        this.expiryMonth = month;
        this.expiryYear = year;
        this.cvv = cvv;
    }

    private CreditCard(Parcel in) {
        this(in.readString(), in.readInt(), in.readInt(), in.readString());
        cardholderName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardNumber);
        dest.writeInt(expiryMonth);
        dest.writeInt(expiryYear);
        dest.writeString(cvv);
        dest.writeString(cardholderName);
    }

    public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in);
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
