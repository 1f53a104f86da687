/*
 * Supplies introspection claim objects through one lazily created shared factory instance. Each
 * claim object it creates holds a reference back to this factory.
 */
package internal.atlaslite.jcce.oauth2.client.data;

import internal.atlaslite.jcce.jwt.AbstractJWTClaimsFactory;
import internal.atlaslite.jcce.util.LazyAllocator;

/**
 * {@link IntrospectionResponse} factory
 */
public class IntrospectionClaimsFactory
         extends AbstractJWTClaimsFactory<IntrospectionClaims>
{
  
  /**
   * The allocator defers construction until the first getInstance call, and later calls return
   * that same instance.
   */
  private static final LazyAllocator<IntrospectionClaimsFactory> SINGLETON =
    new LazyAllocator<>(
      new LazyAllocator.HasAllocate<IntrospectionClaimsFactory> ()
      {
        @Override
        public IntrospectionClaimsFactory allocate()
        {
          return new IntrospectionClaimsFactory();
        }
      });
  
  
  
  public static IntrospectionClaimsFactory getInstance()
  {
    return SINGLETON.get();
  }
  
  
  
  /**
   * Private, so instances are obtained only through getInstance.
   */
  private IntrospectionClaimsFactory()
  {
    super(false);
  }
  

  
  /**
   * Passes this factory to the new claims object, which keeps it as its owning factory.
   */
  @Override
  public IntrospectionClaims newInstance()
  {
    return new IntrospectionResponse(this);
  }
  
  

}
