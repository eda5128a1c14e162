/*
 * Keeps one manager, one XML loader and one XML persister, each created when the class is
 * initialised, and returns the same object on every call. The private constructor means no
 * instance of the factory itself is ever made.
 */
package blackboard.cms.metadatapicker.service;

/**
 * Hands out the metadata picker manager and its XML reader and writer.
 */
public class MetadataPickerManagerFactory
{
  private static final MetadataPickerManager INSTANCE = new MetadataPickerManagerImpl();
  private static final MetadataPickerXmlLoader XML_LOADER = new MetadataPickerXmlLoader();
  private static final MetadataPickerXmlPersister XML_PERSISTER = new MetadataPickerXmlPersister();

  private MetadataPickerManagerFactory()
  {
  }

  public static MetadataPickerManager getInstance()
  {
    return INSTANCE;
  }

  public static MetadataPickerXmlLoader getXmlLoader()
  {
    return XML_LOADER;
  }

  public static MetadataPickerXmlPersister getXmlPersister()
  {
    return XML_PERSISTER;
  }
}
