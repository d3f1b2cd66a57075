/**
 * Plain mutable record with no methods; every numeric field starts at -1, active at false and
 * visible at true.
 */
final class ActorState {
  short   targetId  = -1;
  short   targetX   = -1;
  short   targetY   = -1;
  byte state   = -1;
  short   pathX     = -1;
  short   pathY     = -1;
  boolean active    = false;
  boolean visible   = true;
  short   startX    = -1;
  short   startY    = -1;
  byte    phase     = -1;
  short   lastIndex = -1;

  public ActorState() {
  }
}
