/*
 * Holds one contact card: an id, revision and protocol numbers, text fields, a Style, profile and
 * logo bitmaps, a download progress and a creation time. Identity rests on the id alone, through
 * equals and hashCode. The card crosses process boundaries as a Parcelable: writeToParcel and the
 * Parcel constructor handle the same fields in the same order, leaving out downloadProgress and
 * createdAt, which come back as -1 and 0. Images leave the card as bytes encoded by ImageHelpers.
 */
package syvodex.io.cardcast;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import syvodex.io.cardcast.util.ImageHelpers;

import java.util.Calendar;
import java.util.UUID;

public class Card implements Parcelable {

  /**
   * Sole key for equals and hashCode; package-private, and a null id makes both throw
   * NullPointerException.
   */
  String id;

  /**
   * Starts at 0; incrementRevision raises it by one.
   */
  private int revision = 0;
  private int protocolVersion = 0;

  private String name;
  private String company;
  private String title;
  private String description;
  private String phone;
  private String email;
  private String link;
  private Style style = new Style();
  private Bitmap profile;
  private Bitmap logo;

  /**
   * -1 unless set by the two-argument constructor or the setter; not written to a Parcel.
   */
  private int downloadProgress = -1;

  /**
   * Epoch milliseconds, set only by the two-argument constructor or setCreatedAt; otherwise 0, and
   * not parcelled.
   */
  private long createdAt;

  /*
   *
   *   Construction
   *
   */

  public Card(String id) {
    // Keeps the given id; createdAt stays 0 and downloadProgress -1.
    this.id = id;
  }

  public Card() {
    // A fresh random UUID string serves as id.
    id = UUID.randomUUID().toString();
  }

  public Card(String id, int downloadProgress) {
    this.id = id;
    this.downloadProgress = downloadProgress;

    // Stamps the creation time with the current clock in epoch milliseconds.
    Calendar calendar = Calendar.getInstance();
    this.createdAt = calendar.getTimeInMillis();
  }


  /*
   *
   *   getXBytes()
   *
   */

  public byte[] getProfileImageBytes() {
    // No bitmap gives an empty array rather than null, so callers can always read a length; the
    // logo getter below works the same way.
    if (profile == null) {
      return new byte[0];
    }

    byte[] bytes = ImageHelpers.getOptimalImageBytes(profile);
    Log.v("Profile Bytes", String.valueOf(bytes.length));

    return bytes;
  }

  public byte[] getLogoImageBytes() {
    if (logo == null) {
      return new byte[0];
    }

    byte[] bytes = ImageHelpers.getOptimalImageBytes(logo);
    Log.v("Logo Bytes", String.valueOf(bytes.length));

    return bytes;
  }



  /*
   *
   *   Other
   *
   */

  public String titleDescription() {
    // E.g. title Engineer and company Labs gives Engineer at Labs; only one of them gives that one
    // alone, and neither gives an empty string.
    if (!isEmpty(title) && !isEmpty(company)) {
      return title + " at " + company;
    } else if (!isEmpty(title)) {
      return title;
    } else if (!isEmpty(company)) {
      return company;
    } else {
      return "";
    }
  }

  private boolean isEmpty(String str) {
    // Null and the empty string count as empty; a string of spaces does not.
    return str == null || str.isEmpty();
  }


  @Override
  public int describeContents() {
    return 0;
  }


  /*
   *
   *   Setters
   *
   */

  public void setLogo(Bitmap logo) {
    this.logo = logo;
  }

  public void setProfile(Bitmap profile) {
    this.profile = profile;
  }


  /*
   *
   *   Getters
   *
   */

  public String getId() {
    return id;
  }

  public Style getStyle() {
    return style;
  }




  /*
   *
   *   Parcelable Stuffs
   *
   */

  public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {

    // Required by Parcelable; delegates to the Parcel constructor.
    @Override
    public Card createFromParcel(Parcel in) {
      return new Card(in);
    }

    @Override
    public Card[] newArray(int size) {
      return new Card[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Order must match the Parcel constructor read for read, or later fields are read as the wrong
    // values or types.
    out.writeString(id);
    out.writeInt(revision);
    out.writeInt(protocolVersion);
    out.writeString(name);
    out.writeString(company);
    out.writeString(title);
    out.writeString(description);
    out.writeString(phone);
    out.writeString(email);
    out.writeString(link);
    out.writeParcelable(style, flags);
    out.writeParcelable(profile, flags);
    out.writeParcelable(logo, flags);
  }

  /**
   * Reads the fields back in writeToParcel's order; downloadProgress and createdAt keep their
   * defaults of -1 and 0.
   */
  public Card(Parcel in) {
    //noinspection ConstantConditions
    id = in.readString();
    revision = in.readInt();
    protocolVersion = in.readInt();
    name = in.readString();
    company = in.readString();
    title = in.readString();
    description = in.readString();
    phone = in.readString();
    email = in.readString();
    link = in.readString();
    style = in.readParcelable(getClass().getClassLoader());
    profile = in.readParcelable(getClass().getClassLoader());
    logo = in.readParcelable(getClass().getClassLoader());
  }


  /*
   *
   *   Debug
   *
   */

  @Override
  public String toString() {
    // Uses the getters for every scalar field; style and the two bitmaps are left out.
    return "Card ID: " + getId() +
        "\tRevision: " + getRevision() +
        "\tProtocol: " + getProtocolVersion() +
        "\tName: " + getName() +
        "\tCompany: " + getCompany() +
        "\tTitle: " + getTitle() +
        "\tDescription: " + getDescription() +
        "\tPhone: " + getPhone() +
        "\tEmail: " + getEmail() +
        "\tLink: " + getLink() +
        "\tCreated At: " + getCreatedAt() +
        "\tDownload Progress: " + getDownloadProgress();
  }

  @Override
  public int hashCode() {
    // Hash of the id alone, matching equals; changing the id of a card already held in a hash set
    // or map hides it from lookups.
    return id.hashCode();
  }

  @Override
  public boolean equals(Object that) {
    // The instanceof check also turns null into false; cards with the same id are equal even if
    // their revisions or other fields differ.
    if (!(that instanceof Card)) {
      return false;
    }

    if (that == this) {
      return true;
    }

    Card thatCard = (Card) that;
    return id.equals(thatCard.getId());
  }

  /*
   *
   *   Getters - Auto Generated
   *
   */

  public String getName() {
    return name;
  }

  /*
   *
   *   Setters - Auto Generated
   *
   */

  public void setId(String id) {
    this.id = id;
  }

  public int getRevision() {
    return revision;
  }

  public void setRevision(int revision) {
    this.revision = revision;
  }

  public void incrementRevision() {
    this.revision++;
  }

  public int getProtocolVersion() {
    return protocolVersion;
  }

  public void setProtocolVersion(int protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getCompany() {
    return company;
  }

  public void setCompany(String company) {
    this.company = company;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }


  public Bitmap getProfile() {
    return profile;
  }

  public Bitmap getLogo() {
    return logo;
  }

  public void setStyle(Style style) {
    this.style = style;
  }

  public String getDescription() {
    return description;
  }

  public String getLink() {
    return link;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public long getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(long createdAt) {
    this.createdAt = createdAt;
  }

  public int getDownloadProgress() {
    return downloadProgress;
  }

  public void setDownloadProgress(int downloadProgress) {
    this.downloadProgress = downloadProgress;
  }
}
