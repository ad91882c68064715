// A plain stand-in for AdMob's AdRequest: AdMob is an ad service that isn't rebuilt here. It only
// holds what its Builder was given, so that the example and the tests can read it back.
package com.google.android.gms.ads;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AdRequest {
  public static final int GENDER_MALE = 1;
  public static final int GENDER_FEMALE = 2;

  private final int gender;
  private final Date birthday;
  private final Set<String> keywords;

  private AdRequest(Builder builder) {
    gender = builder.gender;
    birthday = builder.birthday;
    keywords = new LinkedHashSet<String>(builder.keywords);
  }

  /** 0 when no gender was set. */
  public int getGender() {
    return gender;
  }

  public Date getBirthday() {
    return birthday;
  }

  public Set<String> getKeywords() {
    return keywords;
  }

  public static final class Builder {
    private int gender;
    private Date birthday;
    private final Set<String> keywords = new LinkedHashSet<String>();

    public Builder setGender(int gender) {
      this.gender = gender;
      return this;
    }

    public Builder setBirthday(Date birthday) {
      this.birthday = birthday;
      return this;
    }

    public Builder addKeyword(String keyword) {
      keywords.add(keyword);
      return this;
    }

    public AdRequest build() {
      return new AdRequest(this);
    }
  }
}
