package cn.torvotra.wydriver.ui.express_car

// The express detail screen shares the taxi twins; each tells the two screens apart by the activity.
typealias OrderInfoSubscriber = cn.torvotra.wydriver.ui.taxi.OrderInfoSubscriber
typealias CancelOrderSubscriber = cn.torvotra.wydriver.ui.taxi.CancelFeeSubscriber
