/*
 * Fills a list row that describes one failed action: the reader serial number, a message chosen
 * from the numeric error code, and the same code shown in hex through a formatted string resource.
 * The three text views are looked up once in the constructor and reused on every bind call. bind
 * gets the message from getErrorMessage, which reads it through the row view's own resources.
 */
package com.mellelor.configapp.serviceactions;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.configapp.R;

import java.nio.ByteBuffer;
import java.util.Objects;

import util.hex.Bytes;

final class ActionErrorViewHolder extends RecyclerView.ViewHolder {

  private TextView readerSnView;
  private TextView descriptionView;
  private TextView codeView;

  public ActionErrorViewHolder(@NonNull View itemView) {
    super(itemView);
    readerSnView = itemView.findViewById(R.id.action_error_reader_sn);
    descriptionView = itemView.findViewById(R.id.action_error_complete_description);
    codeView = itemView.findViewById(R.id.action_error_code);
  }

  public void bind(String readerSerialNumber, int errorCode) {
    // The code is written into a four-byte buffer in ByteBuffer's default big-endian order, so 258
    // becomes the bytes 00 00 01 02 before Bytes.toHex formats them, and the shown code always
    // spans four bytes whatever its size.
    ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
    buffer.putInt(Objects.requireNonNull(errorCode));
    byte[] errorCodeBuffer = buffer.array();
    // A null serial number throws NullPointerException here, after the buffer is built but before
    // any view has changed.
    readerSnView.setText(Objects.requireNonNull(readerSerialNumber));
    descriptionView.setText(getErrorMessage(errorCode));
    // The hex text becomes the format argument of the performing_error_code string.
    String codeDesc = itemView.getResources()
        .getString(R.string.performing_error_code, Bytes.toHex(errorCodeBuffer));
    codeView.setText(codeDesc);
  }

  // Maps a device status code to the text describing the failure.
  private String getErrorMessage(int error) {
    int stringResId;
    // Several codes share one message, so each group of cases falls through to a single resource
    // id; the match is exact on the whole int, and a code listed nowhere goes to the default
    // branch.
    switch (error) {
      case 33554690:
      case 33554946:
      case 33555202:
      case 33555458:
      case 33555970:
      case 33556994:
      case 33557250:
      case 33557506:
      case 33557762:
        stringResId = R.string.error_timeout;
        break;

      case 33554436:
      case 33554437:
        stringResId = R.string.error_wrong_configuration;
        break;

      case 16777480:
      case 16779779:
        stringResId = R.string.error_wrong_password;
        break;

      case 33554435:
        stringResId = R.string.error_pass_does_not_exist;
        break;

      case 33554434:
        stringResId = R.string.error_operation_not_supported;
        break;

      case 33554433:
        stringResId = R.string.error_fail_to_connect;
        break;

      case 33554438:
        stringResId = R.string.error_ble;
        break;

      case 33554439:
        stringResId = R.string.error_no_space_available;
        break;

      // Zero has its own case, so a code of 0 gets the Bluetooth-disabled text rather than the
      // unexpected-error text.
      case 0:
        stringResId = R.string.error_bluetooth_disabled;
        break;

      // The largest group, 1 included, shares the generic error text, which is a different
      // resource from the unexpected-error text used for unlisted codes.
      case 1:
      case 16777473:
      case 16777474:
      case 16777475:
      case 16777476:
      case 16777477:
      case 16777478:
      case 16777479:
      case 16777729:
      case 16777730:
      case 16777731:
      case 16777732:
      case 16777733:
      case 16777734:
      case 16777735:
      case 16777985:
      case 16777986:
      case 16777987:
      case 16777988:
      case 16777989:
      case 16777990:
      case 16778241:
      case 16778242:
      case 16778243:
      case 16778244:
      case 16778245:
      case 16778246:
      case 16778753:
      case 16778754:
      case 16778755:
      case 16778756:
      case 16778757:
      case 16778758:
      case 16778759:
      case 16778761:
      case 16778762:
      case 16778763:
      case 16779777:
      case 16779778:
      case 16779780:
      case 16780033:
      case 16780034:
      case 16780037:
      case 16780040:
      case 16780289:
      case 16780291:
      case 16780545:
      case 16780546:
      case 16780547:
      case 33554689:
      case 33554691:
      case 33554692:
      case 33554693:
      case 33554694:
      case 33554695:
      case 33554696:
      case 33554697:
      case 33554945:
      case 33555201:
      case 33555457:
      case 33555969:
      case 33556993:
      case 33556995:
      case 33556996:
      case 33556997:
      case 33557249:
      case 33557505:
      case 33557761:
        stringResId = R.string.error_default;
        break;

      case 16777736:
      case 16778760:
        stringResId = R.string.error_fs;
        break;

      case 16778247:
      case 16778248:
        stringResId = R.string.error_identification;
        break;

      case 16777991:
      case 16777992:
      case 16777993:
      case 16780290:
        stringResId = R.string.error_applying_fw;
        break;

      // Any code not matched above, for example any negative value, ends here.
      default:
        stringResId = R.string.error_unexpected;
        break;
    }
    // The string is read through the row's own view, so it comes from the context the row was
    // inflated in.
    return itemView.getResources().getString(stringResId);
  }
}
