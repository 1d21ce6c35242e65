package net.obvavik.aws;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * The date of a request, in UTC and to the second.
 */
public final class AmzDate {

  private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC);

  private final Instant instant;

  /**
   * The current time.
   */
  public AmzDate() {
    this(Instant.now());
  }

  /**
   * @param instant The time of the request; the fraction of a second is dropped.
   */
  public AmzDate(Instant instant) {
    this.instant = instant.truncatedTo(ChronoUnit.SECONDS);
  }

  /**
   * @return The date only (ex: 20130524).
   */
  public String dateOnly() {
    return DATE.format(instant);
  }

  /**
   * @return The date and time as in the x-amz-date header (ex: 20130524T000000Z).
   */
  @Override
  public String toString() {
    return DATE_TIME.format(instant);
  }

}
