/*
 * Carries the outcome of one instruction-set step across Android Parcels. writeToParcel and the
 * private Parcel constructor, reached through CREATOR, must handle the four fields in the same
 * order. Parcel ints cannot hold null, so a missing string is written as a placeholder and a
 * missing Integer as -666.
 */
package t5.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class InstructionSetStepResult implements Parcelable {

	protected int stepResultID = 0;
	protected String stepHTTPDirectResult = null;
	protected Integer stepHTTPDirectRefID = null;
	protected Integer stepSMSResultCode = null;

	public InstructionSetStepResult() {

	}

	private InstructionSetStepResult(Parcel in) {
		stepResultID = in.readInt();

		// null values are written as a placeholder string or -666
		stepHTTPDirectResult = in.readString();
		// A string equal to the placeholder, compared ignoring case, is turned back into null.
		if (!stepHTTPDirectResult.equalsIgnoreCase(T5BillOptionTypes
				.decodeString(""))) {
		} else {
			stepHTTPDirectResult = null;
		}

		stepHTTPDirectRefID = in.readInt();
		// -666 is reserved as the null marker, so a real value of -666 also reads back as null.
		if (stepHTTPDirectRefID == -666) {
			stepHTTPDirectRefID = null;
		}

		stepSMSResultCode = in.readInt();
		if (stepSMSResultCode == -666) {
			stepSMSResultCode = null;
		}

	}

	/**
	 * Android uses CREATOR to rebuild instances, and newArray only allocates empty slots.
	 */
	public static final Creator<InstructionSetStepResult> CREATOR = new Creator<InstructionSetStepResult>() {
		@Override
		public InstructionSetStepResult createFromParcel(Parcel in) {
			return new InstructionSetStepResult(in);
		}

		@Override
		public InstructionSetStepResult[] newArray(int size) {
			return new InstructionSetStepResult[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(stepResultID);

		// null values are written as a placeholder string or -666
		if (stepHTTPDirectResult != null) {
			dest.writeString(stepHTTPDirectResult);
		} else {
			dest.writeString(JavaScriptInterface
					.decodeString(""));
		}

		if (stepHTTPDirectRefID != null) {
			dest.writeInt(stepHTTPDirectRefID);
		} else {
			dest.writeInt(-666);
		}

		if (stepSMSResultCode != null) {
			dest.writeInt(stepSMSResultCode);
		} else {
			dest.writeInt(-666);
		}
	}

}
