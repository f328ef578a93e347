/*
 * Wraps a non-null object as a Glide cache key. equals and hashCode follow the wrapped value, and
 * the disk-cache digest is fed the bytes of its toString in Key.CHARSET.
 */
package unnamed;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

public final class ObjectKey implements Key {
   public final Object value;

   public ObjectKey(Object object) {
      this.value = Preconditions.checkNotNull(object);
   }

   @Override
   public void updateDiskCacheKey(MessageDigest digest) {
      // Values whose toString output is equal give equal disk keys, even when equals tells them
      // apart.
      digest.update(this.value.toString().getBytes(Key.CHARSET));
   }

   @Override
   public boolean equals(Object other) {
      if (other instanceof ObjectKey) {
         ObjectKey otherKey = (ObjectKey)other;
         return this.value.equals(otherKey.value);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      return this.value.hashCode();
   }

   @Override
   public String toString() {
      return "ObjectKey{object=" + this.value + '}';
   }
}
