package producer

import app.bridge.PreviewSurfaceRequest
import io.flutter.view.TextureRegistry.SurfaceProducer

/** The producer's callback for the request whose surface it supplies. */
class ProducerCallback(@JvmField val request: PreviewSurfaceRequest, @JvmField val mode: Int) : SurfaceProducer.Callback
