package eu.velvevo.xml.parser.piccolo.utils;

/**
 * Implémentation d'un index de caractère associé à un objet.
 */
public final class IndexedObjectImpl implements IndexedObject {
   /**
    * Index
    */
   private int index;
   /**
    * Objet de l'index
    */
   private Object object;

   /**
    * Constructeur
    * 
    * @param pIndex
    * @param pObject
    */
   public IndexedObjectImpl(int pIndex, Object pObject) {
      // The object may be null; two null objects are equal.
      index = pIndex;
      object = pObject;
   }

   @Override
   public final int getIndex() {
      return index;
   }

   @Override
   public final void setIndex(int pIndex) {
      index = pIndex;
   }

   @Override
   public final Object getObject() {
      return object;
   }
   
   @Override
   public final void setObject(Object pObject){
      object = pObject;
   }

   @Override
   public final Object clone() {
      // Shallow copy: the new instance shares the same object reference.
      return new IndexedObjectImpl(index, object);
   }
   
   @Override
   public final boolean equals(Object o) {
      if(o instanceof IndexedObject) {
         IndexedObject i = (IndexedObject) o;
         // Both index and object must match.
         return index == i.getIndex() && java.util.Objects.equals(object, i.getObject());
      }
      return false;
   }

   @Override
   public final int hashCode() {
      return 31 * index + java.util.Objects.hashCode(object);
   }
   
}
