/*
 * Keeps the prompt dialog's icon as one Base64 string constant and hands it out unchanged; turning
 * it into an image is the caller's job.
 */
package com.calbevan.sdk;

/**
 * Images shipped inside the SDK's code, as Base64 text.
 */
final class EncodedResources {

  /** The prompt dialog's icon: a placeholder, one blue disc on a transparent ground (48x48 PNG). */
  private static final String IMAGE =
      "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAA90lEQVR4Xu3OsZFCMRAEUSIh3kv04jiscx6LEEJfGkNd1ebs9u12OBwO/9x/fv96dbsNw0b05hKMmKE/LsPHM/XXVHx2pf7+Gh+s0IZhPLxSW4bw6Ept+RgP7tCmbjy0U9u68MhObXuLBxK0sYnjBG1s4jhBG1/iMElbSxwlaWuJoyRtLXGUpK0ljpK09QkHadpb4ihJW0scJWlriaMkbS1xlKStJY6StPUlDhO0sYnjBG1s4jhBG9/igZ3a1oVHdmpbNx7aoU0f48GV2jKER1dqyzAeXqENX+ODK/X3VHw2U39dho9n6I8lGDGiN7dhWEu3h8NhjAcgEkgR5tnOegAAAABJRU5ErkJggg==";

  /**
   * Returns the same shared String on every call.
   */
  static String getEncodedImage() {
    return IMAGE;
  }
}
