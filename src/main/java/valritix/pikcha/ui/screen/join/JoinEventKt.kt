package valritix.pikcha.ui.screen.join
