package valritix.pikcha.ui.screen.home
