/*
 * Built from a parent StoryScene; the constructor keeps no reference, and the class has no fields.
 */
package com.client.siege;

final class SceneLink {
    SceneLink(StoryScene parentScene) {
    }
}
